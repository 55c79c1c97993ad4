// Stand-in for the host's file plug-in: a file as scripts see it.
package com.servoy.extensions.plugins.file;

import com.servoy.j2db.scripting.IScriptable;

import java.io.File;

public class JSFile implements IScriptable
{
	private final File file;

	public JSFile(File file)
	{
		this.file = file;
	}

	public File getFile()
	{
		return file;
	}

	public String js_getName()
	{
		return file.getName();
	}

	public String js_getAbsolutePath()
	{
		return file.getAbsolutePath();
	}

	public long js_size()
	{
		return file.length();
	}

	public boolean js_exists()
	{
		return file.exists();
	}

	@Override
	public String toString()
	{
		return file.getAbsolutePath();
	}
}
