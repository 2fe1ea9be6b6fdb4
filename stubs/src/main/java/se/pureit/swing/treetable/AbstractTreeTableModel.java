/* Stand-in for the PureIT Swing library (se.pureit): a base for tree table models. */
package se.pureit.swing.treetable;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * A tree table model with a fixed root, its listeners, and read-only cells.
 * Subclasses give the children and the column values.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel
{
	private final Object root;
	private final EventListenerList listeners = new EventListenerList();

	public AbstractTreeTableModel(Object root)
	{
		this.root = root;
	}

	@Override
	public Object getRoot()
	{
		return root;
	}

	/** The position of child among the parent's children, -1 when it is not one of them. */
	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		for (int i = 0; i < getChildCount(parent); i++)
		{
			if (getChild(parent, i).equals(child))
			{
				return i;
			}
		}
		return -1;
	}

	/** Does nothing: the nodes are not edited through the tree. */
	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	@Override
	public void addTreeModelListener(TreeModelListener l)
	{
		listeners.add(TreeModelListener.class, l);
	}

	@Override
	public void removeTreeModelListener(TreeModelListener l)
	{
		listeners.remove(TreeModelListener.class, l);
	}

	@Override
	public boolean isCellEditable(Object node, int column)
	{
		return false;
	}

	@Override
	public void setValueAt(Object value, Object node, int column)
	{
	}

	/** Tells the listeners that the subtree below path (from the root) has changed in any way. */
	protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children)
	{
		TreeModelEvent e = new TreeModelEvent(source, path, childIndices, children);
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class))
		{
			l.treeStructureChanged(e);
		}
	}
}
