package net.galsavex.servoy.signing;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Class to filter out all non-jar files as well as ignorable files / jars.
 * 
 */
public class JarNameFilter implements FilenameFilter
{
	/**
	 * Lower-cased, trimmed names from the constructor argument; stays null when no list is given,
	 * and then nothing is ignored.
	 */
	private List ignore;
	/**
	 * Raw list kept so hasJars can build an equal filter for each subfolder.
	 */
	private String toIgnore;
	
	/**
	 * Constructs new JarNameFilter with names of ignored jars.
	 * @param toIgnore comma separated list of ignored names.
	 */
	public JarNameFilter(String toIgnore)
	{
		if (toIgnore!= null)
		{
			this.toIgnore = toIgnore;
			String[] array = toIgnore.split(",");
			ignore = new ArrayList();
			for(int i=0;i<array.length;i++)
				ignore.add(array[i].trim().toLowerCase());
		}
	}

	/* (non-Javadoc)
	 * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
	 */
	public boolean accept(File dir, String name) {
		File f = new File(dir,name);
		// A folder is kept only if it is not ignored and holds a jar at some depth. Folder and jar
		// names are lower-cased before matching.
		if (f.isDirectory() && !mustIgnore(f.getName(),true))
		{
			return hasJars(f);
		}
		else if (name.endsWith(".jar") &&
				!name.equalsIgnoreCase("CodeSigner.jar") &&
				!name.equalsIgnoreCase("CodeSigner7.jar") &&
				!name.equalsIgnoreCase("CodeSigner8.jar") &&
				!name.equalsIgnoreCase("signtester.jar") &&
				!mustIgnore(f.getName(),true))
			return true;
		else
			return false;
	}

	private boolean mustIgnore(String name,boolean toLower) {
		if (ignore!= null)
		{
			if (toLower)
				name = name.toLowerCase();
			return ignore.contains(name);
		}
		else
			return false;
	}

	private boolean hasJars(File f) 
	{
		if (f.isDirectory())
		{
			// Recursing with the same filter prunes ignored subfolders and non-jar files at every
			// level.
			File files[] = f.listFiles(new JarNameFilter(toIgnore));
			// null when the folder cannot be read
			if (files == null)
				return false;
			for(int i=0;i<files.length;i++)
				if (hasJars(files[i]))
					return true;
			return false;
		}
		else
		{
			if (f.getName().endsWith(".jar"))
				return true;
			else
				return false;
		}
	}

}
