/* Stand-in for the PureIT Swing library (se.pureit): a tree table model that reports on the Swing thread. */
package se.pureit.swing.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import se.pureit.swing.treetable.TreeTableModel;

/**
 * Passes every call on to a tree table model that changes on other threads, and hands that model's
 * change events to its own listeners on the Swing event thread. The children it reports (on the event
 * thread) are those its listeners know: read once from the model (less the children whose insertion
 * is yet to be delivered), then changed only by the events delivered, so that a child is never read and
 * then announced again.
 */
public class TreeTableModelAWTProxy implements TreeTableModel
{
	private static final int CHANGED = 0;
	private static final int INSERTED = 1;
	private static final int REMOVED = 2;
	private static final int STRUCTURE = 3;

	private final TreeTableModel model;
	private final EventListenerList listeners = new EventListenerList();
	/** The children of each node read so far, as the listeners know them. */
	private final Map<Object, List<Object>> shown = new HashMap<Object, List<Object>>();
	/** The inserted children whose event is not delivered yet. */
	private final Set<Object> pending = Collections.synchronizedSet(new HashSet<Object>());

	public TreeTableModelAWTProxy(TreeTableModel model)
	{
		this.model = model;
		model.addTreeModelListener(new TreeModelListener()
		{
			public void treeNodesChanged(TreeModelEvent e)
			{
				deliver(e, CHANGED);
			}

			public void treeNodesInserted(TreeModelEvent e)
			{
				pending.addAll(Arrays.asList(e.getChildren()));
				deliver(e, INSERTED);
			}

			public void treeNodesRemoved(TreeModelEvent e)
			{
				deliver(e, REMOVED);
			}

			public void treeStructureChanged(TreeModelEvent e)
			{
				deliver(e, STRUCTURE);
			}
		});
	}

	/** Hands the event of this kind to each listener, on the event thread. */
	private void deliver(final TreeModelEvent e, final int kind)
	{
		if (!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					deliver(e, kind);
				}
			});
			return;
		}
		TreeModelEvent event = e;
		if (kind == INSERTED)
		{
			event = insert(e);
			if (event == null)
			{
				return;
			}
		}
		else if (kind != CHANGED)
		{
			shown.clear(); // read again
		}
		for (TreeModelListener l : listeners.getListeners(TreeModelListener.class))
		{
			if (kind == CHANGED)
			{
				l.treeNodesChanged(event);
			}
			else if (kind == INSERTED)
			{
				l.treeNodesInserted(event);
			}
			else if (kind == REMOVED)
			{
				l.treeNodesRemoved(event);
			}
			else
			{
				l.treeStructureChanged(event);
			}
		}
	}

	/**
	 * Adds the inserted children that the listeners do not know yet to their parent's known children, and
	 * returns the event of those, or null when they knew all of them.
	 */
	private TreeModelEvent insert(TreeModelEvent e)
	{
		Object parent = e.getTreePath().getLastPathComponent();
		List<Object> children = children(parent);
		List<Object> added = new ArrayList<Object>();
		List<Integer> indices = new ArrayList<Integer>();
		for (int i = 0; i < e.getChildren().length; i++)
		{
			Object child = e.getChildren()[i];
			pending.remove(child);
			if (!children.contains(child))
			{
				int index = Math.min(e.getChildIndices()[i], children.size());
				children.add(index, child);
				added.add(child);
				indices.add(index);
			}
		}
		if (added.isEmpty())
		{
			return null;
		}
		int[] at = new int[indices.size()];
		for (int i = 0; i < at.length; i++)
		{
			at[i] = indices.get(i);
		}
		return new TreeModelEvent(this, e.getTreePath(), at, added.toArray());
	}

	/** The children of parent that the listeners know; read from the model the first time. */
	private List<Object> children(Object parent)
	{
		List<Object> children = shown.get(parent);
		if (children == null)
		{
			children = new ArrayList<Object>();
			int count = model.getChildCount(parent);
			for (int i = 0; i < count; i++)
			{
				Object child = model.getChild(parent, i);
				if (!pending.contains(child))
				{
					children.add(child);
				}
			}
			shown.put(parent, children);
		}
		return children;
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		listeners.add(TreeModelListener.class, l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listeners.remove(TreeModelListener.class, l);
	}

	public Object getRoot()
	{
		return model.getRoot();
	}

	public Object getChild(Object parent, int index)
	{
		return children(parent).get(index);
	}

	public int getChildCount(Object parent)
	{
		return children(parent).size();
	}

	public boolean isLeaf(Object node)
	{
		return model.isLeaf(node);
	}

	public void valueForPathChanged(TreePath path, Object newValue)
	{
		model.valueForPathChanged(path, newValue);
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		return children(parent).indexOf(child);
	}

	public int getColumnCount()
	{
		return model.getColumnCount();
	}

	public String getColumnName(int column)
	{
		return model.getColumnName(column);
	}

	public Class<?> getColumnClass(int column)
	{
		return model.getColumnClass(column);
	}

	public Object getValueAt(Object node, int column)
	{
		return model.getValueAt(node, column);
	}

	public boolean isCellEditable(Object node, int column)
	{
		return model.isCellEditable(node, column);
	}

	public void setValueAt(Object value, Object node, int column)
	{
		model.setValueAt(value, node, column);
	}
}
