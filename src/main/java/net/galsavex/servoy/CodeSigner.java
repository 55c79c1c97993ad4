package net.galsavex.servoy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import net.galsavex.servoy.signing.utils.CypherUtil;

/**
 * Starts the signing utility: CodeSigner ROOT_FOLDER (default: the working folder). The
 * preferences live in CodeSigner.properties in the working folder; keypass is kept encrypted
 * there and decrypted here.
 */
public class CodeSigner
{
	private static final File PREFERENCES = new File(CodeSigner.class.getSimpleName() + ".properties"); //$NON-NLS-1$

	public static void main(String[] args) throws IOException
	{
		final String dir = (args.length > 0) ? args[0] : new File("").getAbsolutePath(); //$NON-NLS-1$
		final Map<String, String> preferences = loadPreferences();
		String keypass = preferences.get("keypass"); //$NON-NLS-1$
		if (keypass != null)
		{
			preferences.put("keypass", CypherUtil.getInstance().decrypt(keypass)); //$NON-NLS-1$
		}
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				new CodeSignerFrame(dir, preferences);
			}
		});
	}

	private static Map<String, String> loadPreferences() throws IOException
	{
		Map<String, String> map = new HashMap<String, String>();
		if (PREFERENCES.isFile())
		{
			Properties properties = new Properties();
			InputStream is = new FileInputStream(PREFERENCES);
			try
			{
				properties.load(is);
			}
			finally
			{
				is.close();
			}
			for (String key : properties.stringPropertyNames())
			{
				map.put(key, properties.getProperty(key));
			}
		}
		return map;
	}

	/**
	 * Writes the preferences, leaving out the null values. A write failure is printed.
	 */
	public static void savePreferences(Map<String, String> preferences)
	{
		Properties properties = new Properties();
		for (Map.Entry<String, String> entry : preferences.entrySet())
		{
			if (entry.getValue() != null)
			{
				properties.setProperty(entry.getKey(), entry.getValue());
			}
		}
		try
		{
			OutputStream os = new FileOutputStream(PREFERENCES);
			try
			{
				properties.store(os, "Code Signing Utility preferences"); //$NON-NLS-1$
			}
			finally
			{
				os.close();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
