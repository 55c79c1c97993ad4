package net.galsavex.servoy.signing;

import java.io.File;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree of the folders and jars under a root, as TreeFile nodes whose state is computed against
 * the given key. A node may be passed as a TreeFile, a TreePath ending in one, or a plain File.
 */
public class FileSystemModel implements TreeModel
	{
	private final RootFile					root;
	private final JarNameFilter				filter;
	private final PublicKey					key;
	private final List<TreeModelListener>	listeners	= new ArrayList<TreeModelListener>();

	/**
	 * ignore is the comma-separated list of folder and jar names left out of the tree.
	 */
	public FileSystemModel(File root, String ignore, PublicKey key)
		{
		this.root = new RootFile(root);
		this.root.setKey(key);
		this.filter = new JarNameFilter(ignore);
		this.key = key;
		}

	public Object getRoot()
		{
		return root;
		}

	public TreeFile getFile(TreePath path)
		{
		return toTreeFile(path);
		}

	public Object getChild(Object parent, int index)
		{
		List<TreeFile> children = toTreeFile(parent).list(filter);
		if (children == null || index < 0 || index >= children.size())
			return null;
		return children.get(index);
		}

	public int getChildCount(Object parent)
		{
		List<TreeFile> children = toTreeFile(parent).list(filter);
		return children == null ? 0 : children.size();
		}

	public boolean isLeaf(Object node)
		{
		return !toTreeFile(node).isDirectory();
		}

	public int getIndexOfChild(Object parent, Object child)
		{
		if (parent == null || child == null)
			return -1;
		List<TreeFile> children = toTreeFile(parent).list(filter);
		return children == null ? -1 : children.indexOf(toTreeFile(child));
		}

	/**
	 * The name does not change; the node's state may have, so the tree is told to repaint it.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
		{
		TreePath parent = path.getParentPath();
		final TreeModelEvent event;
		if (parent == null)
			event = new TreeModelEvent(this, path, null, null);
		else
			event = new TreeModelEvent(this, parent, new int[] { getIndexOfChild(parent, path.getLastPathComponent()) },
				new Object[] { path.getLastPathComponent() });
		Runnable fire = new Runnable()
			{
			public void run()
				{
				for (TreeModelListener listener : new ArrayList<TreeModelListener>(listeners))
					{
					listener.treeNodesChanged(event);
					}
				}
			};
		if (SwingUtilities.isEventDispatchThread())
			fire.run();
		else
			SwingUtilities.invokeLater(fire);
		}

	public void addTreeModelListener(TreeModelListener l)
		{
		listeners.add(l);
		}

	public void removeTreeModelListener(TreeModelListener l)
		{
		listeners.remove(l);
		}

	private TreeFile toTreeFile(Object node)
		{
		if (node instanceof TreePath)
			node = ((TreePath) node).getLastPathComponent();
		if (node instanceof TreeFile)
			return (TreeFile) node;
		File file = (File) node;
		return new TreeFile(file.getAbsoluteFile().getParentFile(), file.getName(), key);
		}
	}
