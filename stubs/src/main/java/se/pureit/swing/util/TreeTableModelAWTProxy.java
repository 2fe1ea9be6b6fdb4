/* Stand-in for the PureIT Swing library (se.pureit): a tree table model that reports on the Swing thread. */
package se.pureit.swing.util;

import java.util.function.Consumer;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import se.pureit.swing.treetable.TreeTableModel;

/**
 * Passes every call on to a tree table model that changes on other threads, and hands that model's
 * change events to its own listeners on the Swing event thread.
 */
public class TreeTableModelAWTProxy implements TreeTableModel
{
	private final TreeTableModel model;
	private final EventListenerList listeners = new EventListenerList();

	public TreeTableModelAWTProxy(TreeTableModel model)
	{
		this.model = model;
		model.addTreeModelListener(new TreeModelListener()
		{
			@Override
			public void treeNodesChanged(TreeModelEvent e)
			{
				deliver(l -> l.treeNodesChanged(e));
			}

			@Override
			public void treeNodesInserted(TreeModelEvent e)
			{
				deliver(l -> l.treeNodesInserted(e));
			}

			@Override
			public void treeNodesRemoved(TreeModelEvent e)
			{
				deliver(l -> l.treeNodesRemoved(e));
			}

			@Override
			public void treeStructureChanged(TreeModelEvent e)
			{
				deliver(l -> l.treeStructureChanged(e));
			}
		});
	}

	/** Makes the call on each listener, on the event thread. */
	private void deliver(Consumer<TreeModelListener> call)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(() -> deliver(call));
			return;
		}
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class))
		{
			call.accept(l);
		}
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
	public Object getRoot()
	{
		return model.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index)
	{
		return model.getChild(parent, index);
	}

	@Override
	public int getChildCount(Object parent)
	{
		return model.getChildCount(parent);
	}

	@Override
	public boolean isLeaf(Object node)
	{
		return model.isLeaf(node);
	}

	@Override
	public void valueForPathChanged(TreePath path, Object newValue)
	{
		model.valueForPathChanged(path, newValue);
	}

	@Override
	public int getIndexOfChild(Object parent, Object child)
	{
		return model.getIndexOfChild(parent, child);
	}

	@Override
	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	@Override
	public Object getValueAt(Object node, int column)
	{
		return model.getValueAt(node, column);
	}

	@Override
	public boolean isCellEditable(Object node, int column)
	{
		return model.isCellEditable(node, column);
	}

	@Override
	public void setValueAt(Object value, Object node, int column)
	{
		model.setValueAt(value, node, column);
	}
}
