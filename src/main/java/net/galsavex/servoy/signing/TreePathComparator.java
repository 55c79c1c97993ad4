/*
 * Orders tree paths by their string form, ignoring case, so [R, a.jar] comes before [R, B.jar].
 */
package net.galsavex.servoy.signing;

import java.util.Comparator;

import javax.swing.tree.TreePath;

public class TreePathComparator implements Comparator<TreePath>
	{

	public int compare(TreePath t0, TreePath t1)
		{
		return t0.toString().compareToIgnoreCase(t1.toString());
		}

	}// class
