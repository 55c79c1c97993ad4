package net.galsavex.servoy.signing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class JarNameFilter implements FilenameFilter
	{
	private List<String> ignore;
	private String toIgnore;

	/**
	 * A null list leaves ignore null, so nothing is skipped by name. Entries are split on commas,
	 * trimmed and lower-cased: " Lib, A.jar" becomes "lib" and "a.jar".
	 */
	public JarNameFilter(String toIgnore)
		{
		if (toIgnore != null)
			{
			this.toIgnore = toIgnore;
			String[] array = toIgnore.split(",");
			ignore = new ArrayList<String>();
			for (int i = 0; i < array.length; i++)
				{
				ignore.add(array[i].trim().toLowerCase());
				}
			}
		}

	public boolean accept(File dir, String name)
		{
		File f = new File(dir, name);

		// cascade accepting directories
		if (f.isDirectory() && !mustIgnore(f.getName(), true))
			return hasJars(f);

		// leave out our own jar file(s)
		// leave out SignTester.jar
		// leave out ignore list
		return !(!name.endsWith(".jar") || name.startsWith("CodeSigner") || name.equalsIgnoreCase("signtester.jar") || mustIgnore(f.getName(), true));
		}

	/**
	 * Directory and jar names are lower-cased before lookup.
	 */
	private boolean mustIgnore(String name, boolean toLower)
		{
		if (ignore != null)
			{
			if (toLower)
				name = name.toLowerCase();
			return ignore.contains(name);
			}
		return false;
		}

	private boolean hasJars(File f)
		{
		if (f.isDirectory())
			{
			// A directory counts only if some jar lies somewhere below it, after the same
			// filtering.
			File files[] = f.listFiles(new JarNameFilter(toIgnore));
			// null when the directory cannot be read
			if (files == null)
				return false;
			for (int i = 0; i < files.length; i++)
				{
				if (hasJars(files[i]))
					{
					return true;
					}
				}
			return false;
			}
		if (f.getName().endsWith(".jar"))
			{
			return true;
			}
		return false;
		}
	}
