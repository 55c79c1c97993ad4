package net.galsavex.servoy.plugins.smartdoc.server;

import com.servoy.j2db.util.Debug;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A transfer stored in a file of the save folder.
 */
public class ToFileTransferObject implements ITransferObject
{
	private final File file;
	private final OutputStream out;

	public ToFileTransferObject(File file) throws IOException
	{
		this.file = file;
		this.out = new BufferedOutputStream(new FileOutputStream(file));
	}

	public void write(byte[] bytes, int start, int length) throws IOException
	{
		out.write(bytes, start, length);
	}

	/**
	 * @return the name of the stored file
	 */
	public Object close()
	{
		try
		{
			out.close();
		}
		catch (IOException ex)
		{
			Debug.error(ex);
		}
		return file.getName();
	}
}
