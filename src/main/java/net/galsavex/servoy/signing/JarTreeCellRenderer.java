/*
 * Picks each leaf node's tree icon from its signing state. The default renderer still handles
 * text, colours, selection and focus, and non-leaf nodes keep the default icon.
 */
package net.galsavex.servoy.signing;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

import net.galsavex.servoy.CodeSignerFrame;

public class JarTreeCellRenderer extends DefaultTreeCellRenderer
	{
	private static final long		serialVersionUID		= 1L;

	/**
	 * The icons are loaded once per class from resources found relative to the CodeSignerFrame
	 * class, so all renderers share them.
	 */
	private static final Icon		jar						= new ImageIcon(CodeSignerFrame.class.getResource("res/jar.gif"));
	private static final Icon		signed					= new ImageIcon(CodeSignerFrame.class.getResource("res/signed.gif"));
	private static final Icon		error					= new ImageIcon(CodeSignerFrame.class.getResource("res/error.gif"));
	private static final Icon		locked					= new ImageIcon(CodeSignerFrame.class.getResource("res/locked.png"));
	private static final Icon		expired					= new ImageIcon(CodeSignerFrame.class.getResource("res/expired.png"));
	private static final Icon		invalid					= new ImageIcon(CodeSignerFrame.class.getResource("res/invalid.gif"));
	private static final Icon		missing					= new ImageIcon(CodeSignerFrame.class.getResource("res/missing.gif"));
	private static final Icon		selfjar					= new ImageIcon(CodeSignerFrame.class.getResource("res/self-jar.gif"));
	private static final Icon		selfsigned				= new ImageIcon(CodeSignerFrame.class.getResource("res/self-signed.gif"));

	// set icon
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
		// The superclass call sets the text, colours and default icon first, so the switch below
		// only has to replace the icon.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (leaf)
			{
			// Leaf values must be TreeFile instances; any other leaf object would throw a
			// ClassCastException here.
			TreeFile f = (TreeFile) value;
			switch (f.getState())
			{
				case SIGNED:
					setIcon(signed);
					break;
				case SELFSIGNED:
					setIcon(selfsigned);
					break;
				case JAR:
					setIcon(jar);
					break;
				case SELFJAR:
					setIcon(selfjar);
					break;
				case EXPIRED:
					setIcon(expired);
					break;
				case INVALID:
					setIcon(invalid);
					break;
				case MISSING:
					setIcon(missing);
					break;
				case ERROR:
					setIcon(error);
					break;
				case LOCKED:
					setIcon(locked);
					break;
				// FOLDER has no icon of its own and keeps the icon the superclass set.
				default:
					break;
			}
			}
		// The same component is returned for every cell, so each call relies on the superclass
		// call above to reset state left from the previous cell.
		return this;
		}

	}// class
