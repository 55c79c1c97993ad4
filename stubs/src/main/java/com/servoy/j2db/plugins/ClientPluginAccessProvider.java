// Stand-in for the host's API: the client's plug-in access, here backed by the host runner (stubs.host.Host).
package com.servoy.j2db.plugins;

import com.servoy.j2db.IApplication;
import com.servoy.j2db.IForm;
import com.servoy.j2db.IFormManager;
import com.servoy.j2db.Messages;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.Remote;
import java.util.concurrent.Executor;

import org.mozilla.javascript.Function;

import stubs.host.Host;

public class ClientPluginAccessProvider implements IClientPluginAccess
{
	protected final Host host;

	public ClientPluginAccessProvider(Host host)
	{
		this.host = host;
		Messages.setClient(this);
	}

	public IApplication getApplication()
	{
		return host;
	}

	public int getApplicationType()
	{
		return host.getApplicationType();
	}

	public String getClientID()
	{
		return host.getClientID();
	}

	public String getSolutionName()
	{
		return host.getSettings().getProperty("solution.name", "solution");
	}

	public Executor getExecutor()
	{
		return host.getExecutor();
	}

	public Object executeMethod(String context, String methodname, Object[] arguments, boolean async) throws Exception
	{
		Object f = host.getSolutionScope().get(methodname, host.getSolutionScope());
		if (!(f instanceof Function)) throw new IllegalArgumentException("No such method: " + methodname);
		return executeFunction((Function)f, arguments, async);
	}

	public Object executeFunction(Function function, Object[] arguments, boolean async) throws Exception
	{
		return host.call(function, arguments, async);
	}

	/** The server's URL without a trailing slash, as the host gives it. */
	public URL getServerURL()
	{
		try
		{
			String url = host.getServerURL();
			return new URL(url.substring(0, url.length() - 1));
		}
		catch (MalformedURLException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Remote getServerService(String name) throws Exception
	{
		return host.getService(name);
	}

	public String getI18NMessage(String key, Object[] args)
	{
		return host.getI18NMessage(key, args);
	}

	public boolean isInDeveloper()
	{
		return false;
	}

	/** The client's window: the active one, else the first showing frame (none when headless). */
	public Window getCurrentWindow()
	{
		Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (active != null) return active;
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing()) return frame;
		return null;
	}

	/** The current form is named by the setting form.name (default "main"); its methods are the script's functions. */
	public IFormManager getFormManager()
	{
		return new IFormManager()
		{
			public IForm getCurrentForm()
			{
				return new IForm()
				{
					public String getName()
					{
						return host.getSettings().getProperty("form.name", "main");
					}
				};
			}
		};
	}
}
