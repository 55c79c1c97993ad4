/*
 * The tree's root node, shown by its absolute path with backslashes turned into forward slashes.
 */
package net.galsavex.servoy.signing;

import java.io.File;

public class RootFile extends TreeFile
	{
	private static final long	serialVersionUID	= 1L;

	public RootFile(File root)
		{
		super(root, "");
		}

	@Override
	public String toString()
		{
		return getAbsolutePath().replace('\\', '/');
		}
	}
