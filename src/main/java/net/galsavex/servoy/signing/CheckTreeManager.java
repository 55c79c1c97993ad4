package net.galsavex.servoy.signing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Puts a check box before each node of the tree (around the tree's own renderer) and keeps the
 * checked paths in a selection model of their own, apart from the tree's selection. A checked
 * folder stands for its whole subtree: its descendants are not kept separately, and unchecking
 * one of them checks its siblings instead.
 */
public class CheckTreeManager extends MouseAdapter
	{
	private final JTree						tree;
	private final CheckTreeSelectionModel	selectionModel;
	private final int						hotspot	= new JCheckBox().getPreferredSize().width;

	public CheckTreeManager(JTree tree)
		{
		this.tree = tree;
		selectionModel = new CheckTreeSelectionModel(tree.getModel());
		tree.setCellRenderer(new CheckTreeCellRenderer(tree.getCellRenderer(), selectionModel));
		tree.addMouseListener(this);
		selectionModel.addTreeSelectionListener(new TreeSelectionListener()
			{
			public void valueChanged(TreeSelectionEvent e)
				{
				CheckTreeManager.this.tree.repaint();
				}
			});
		tree.addPropertyChangeListener(JTree.TREE_MODEL_PROPERTY, new PropertyChangeListener()
			{
			public void propertyChange(PropertyChangeEvent e)
				{
				updateSelectionModel();
				}
			});
		}

	public TreeSelectionModel getSelectionModel()
		{
		return selectionModel;
		}

	public void setSelectionPaths(TreePath[] paths)
		{
		selectionModel.setSelectionPaths(paths);
		}

	/**
	 * After the tree got a new model (also run on its own when the tree's model is set): the checked
	 * paths are carried over to the new model's nodes (nodes are files, equal by path); those that
	 * are no longer in the tree are dropped.
	 */
	public void updateSelectionModel()
		{
		TreeModel model = tree.getModel();
		TreePath[] checked = selectionModel.getSelectionPaths();
		selectionModel.model = model;
		selectionModel.clearSelection();
		if (checked == null)
			return;
		for (int i = 0; i < checked.length; i++)
			{
			Object[] nodes = checked[i].getPath();
			if (!nodes[0].equals(model.getRoot()))
				continue;
			TreePath path = new TreePath(model.getRoot());
			for (int n = 1; n < nodes.length && path != null; n++)
				{
				Object parent = path.getLastPathComponent();
				int index = model.getIndexOfChild(parent, nodes[n]);
				path = index < 0 ? null : path.pathByAddingChild(model.getChild(parent, index));
				}
			if (path != null)
				selectionModel.addSelectionPath(path);
			}
		}

	@Override
	public void mouseClicked(MouseEvent e)
		{
		TreePath path = tree.getPathForLocation(e.getX(), e.getY());
		if (path == null)
			return;
		Rectangle bounds = tree.getPathBounds(path);
		if (e.getX() > bounds.x + hotspot)
			return;
		if (selectionModel.isPathSelected(path, true))
			selectionModel.removeSelectionPath(path);
		else
			selectionModel.addSelectionPath(path);
		}

	private static class CheckTreeSelectionModel extends DefaultTreeSelectionModel
		{
		private static final long	serialVersionUID	= 1L;

		private TreeModel			model;

		CheckTreeSelectionModel(TreeModel model)
			{
			this.model = model;
			setSelectionMode(DISCONTIGUOUS_TREE_SELECTION);
			}

		/**
		 * With dig, a path also counts as checked when one of its ancestors is.
		 */
		boolean isPathSelected(TreePath path, boolean dig)
			{
			if (!dig)
				return super.isPathSelected(path);
			for (TreePath p = path; p != null; p = p.getParentPath())
				{
				if (super.isPathSelected(p))
					return true;
				}
			return false;
			}

		@Override
		public void setSelectionPaths(TreePath[] paths)
			{
			clearSelection();
			addSelectionPaths(paths);
			}

		@Override
		public void addSelectionPaths(TreePath[] paths)
			{
			if (paths == null)
				return;
			for (int i = 0; i < paths.length; i++)
				{
				TreePath path = paths[i];
				if (isPathSelected(path, true))
					continue;
				TreePath[] selected = getSelectionPaths();
				if (selected != null)
					{
					for (int s = 0; s < selected.length; s++)
						{
						if (path.isDescendant(selected[s]))
							super.removeSelectionPaths(new TreePath[] { selected[s] });
						}
					}
				super.addSelectionPaths(new TreePath[] { path });
				}
			}

		@Override
		public void removeSelectionPaths(TreePath[] paths)
			{
			if (paths == null)
				return;
			for (int i = 0; i < paths.length; i++)
				{
				TreePath path = paths[i];
				if (super.isPathSelected(path))
					{
					super.removeSelectionPaths(new TreePath[] { path });
					continue;
					}
				TreePath checkedAncestor = path.getParentPath();
				while (checkedAncestor != null && !super.isPathSelected(checkedAncestor))
					checkedAncestor = checkedAncestor.getParentPath();
				if (checkedAncestor == null)
					continue;
				// the checked folder is replaced by the siblings along the way down to the path
				super.removeSelectionPaths(new TreePath[] { checkedAncestor });
				for (TreePath p = path; !p.equals(checkedAncestor); p = p.getParentPath())
					{
					TreePath parent = p.getParentPath();
					Object node = parent.getLastPathComponent();
					for (int c = 0; c < model.getChildCount(node); c++)
						{
						Object child = model.getChild(node, c);
						if (!child.equals(p.getLastPathComponent()))
							super.addSelectionPaths(new TreePath[] { parent.pathByAddingChild(child) });
						}
					}
				}
			}
		}

	private static class CheckTreeCellRenderer extends JPanel implements TreeCellRenderer
		{
		private static final long				serialVersionUID	= 1L;

		private final TreeCellRenderer			delegate;
		private final CheckTreeSelectionModel	selectionModel;
		private final JCheckBox					checkBox			= new JCheckBox();

		CheckTreeCellRenderer(TreeCellRenderer delegate, CheckTreeSelectionModel selectionModel)
			{
			this.delegate = delegate;
			this.selectionModel = selectionModel;
			setLayout(new BorderLayout());
			setOpaque(false);
			checkBox.setOpaque(false);
			}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus)
			{
			Component component = delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			TreePath path = tree.getPathForRow(row);
			checkBox.setSelected(path != null && selectionModel.isPathSelected(path, true));
			removeAll();
			add(checkBox, BorderLayout.WEST);
			add(component, BorderLayout.CENTER);
			return this;
			}
		}
	}
