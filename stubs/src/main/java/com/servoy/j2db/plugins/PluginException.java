// Stand-in for the host's API: the plug-in exception of the Servoy platform.
package com.servoy.j2db.plugins;

public class PluginException extends Exception
{
	public PluginException(String message)
	{
		super(message);
	}

	public PluginException(Throwable cause)
	{
		super(cause);
	}

	public PluginException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
