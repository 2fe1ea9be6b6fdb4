package com.brinoro.task.model.gui.scenariotree;

import com.brinoro.task.distribution.DistributionInfo;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.ScenarioTreeModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Tree over a scenario model's ScenarioTreeModel, with a table of the selected node's properties
 * (shown by the ScenarioTreeControl beside the tree in props view mode 2), where a task's parameter
 * values are edited.
 */
public class ScenarioTree extends JTree
{
	/** Node type of createNode: a task. */
	public static final int TASK_NODE = 2;

	/** Props view mode: the selected node's properties beside the tree. */
	public static final int PROPS_BESIDE = 2;

	private ScenarioModel scenarioModel;
	/**
	 * Set to single selection, so getTargetSequence and the properties view always refer to at
	 * most one node.
	 */
	private final ScenarioTreeSelectionModel selection = new ScenarioTreeSelectionModel();
	private final NodeProperties properties = new NodeProperties();
	/**
	 * Hidden until setObjectPropsViewMode gets PROPS_BESIDE; the tree control puts it beside the
	 * tree in a split pane.
	 */
	private final JScrollPane propsView = new JScrollPane(new JTable(properties));

	public ScenarioTree()
	{
		super(new ScenarioTreeModel());
		// Replaces JTree's default selection model, so the tree's selection listeners see the
		// single-selection behaviour.
		setSelectionModel(selection);
		setShowsRootHandles(true);
		propsView.setVisible(false);
		addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// Every selection change, including clearing it, reloads the table; null leaves it
				// empty.
				showNodeProperties(selection.getSelectedNode());
			}
		});
	}

	/** Shows the tree of this model. */
	public void setScenarioModel(ScenarioModel model)
	{
		scenarioModel = model;
		// The tree model belongs to the scenario model, so nodes added through getTreeModel become
		// part of that model.
		setModel(model.getScenarioTreeModel());
	}

	public ScenarioTreeModel getTreeModel()
	{
		return (ScenarioTreeModel) getModel();
	}

	public ScenarioTreeSelectionModel getTreeSelectionModel()
	{
		return selection;
	}

	/** The properties view, laid out by the tree control. */
	JComponent getPropsView()
	{
		return propsView;
	}

	/**
	 * @param mode PROPS_BESIDE shows the properties view, any other mode hides it.
	 */
	public void setObjectPropsViewMode(int mode)
	{
		propsView.setVisible(mode == PROPS_BESIDE);
		// The layout must be redone for the split pane to give space to, or take it from, the view
		// just shown or hidden.
		propsView.getParent().revalidate();
	}

	/** Selects the node, expanding and scrolling to it. */
	public void setSelection(AbstractInfoNode node)
	{
		TreePath path = new TreePath(node.getPath());
		// Fires the selection listeners, which reload the properties view and the new task
		// command's state.
		setSelectionPath(path);
		scrollPathToVisible(path);
	}

	/** Expands the node's parents and scrolls to it, without selecting it. */
	public void makeVisibleAndScrollTo(TaskNode node)
	{
		// scrollPathToVisible expands the parents itself; the selection and properties view stay
		// as they are.
		scrollPathToVisible(new TreePath(node.getPath()));
	}

	/** Shows the node's properties in the properties view (none for null). */
	public void showNodeProperties(AbstractInfoNode node)
	{
		properties.load(node);
	}

	/** The sequence a new task goes to: the selected sequence, or the selected task's sequence; else null. */
	TaskSequenceNode getTargetSequence()
	{
		AbstractInfoNode node = selection.getSelectedNode();
		if (node instanceof TaskNode)
		{
			// A selected task stands for the sequence that holds it.
			node = (AbstractInfoNode) node.getParent();
		}
		// The root is not a TaskSequenceNode, so a selected root, like no selection, gives null.
		// Scenarios are sequences and count.
		return node instanceof TaskSequenceNode ? (TaskSequenceNode) node : null;
	}

	/** True when a task can be added: a target sequence and verified task types exist. */
	boolean canCreateTask()
	{
		// Checked before the chooser opens, so the list of types is never empty there.
		return getTargetSequence() != null && scenarioModel != null
			&& !scenarioModel.getAllVerifiedTaskTypes().isEmpty();
	}

	/**
	 * Adds a task of the verified task type the user chooses to the selection's sequence and
	 * selects it. Does nothing when no task can be added or the user cancels.
	 * @param type The node type; only tasks (TASK_NODE) are made.
	 * @param taskType Not used: the user chooses (callers pass null).
	 */
	public void createNode(int type, TaskNode taskType)
	{
		if (!canCreateTask())
		{
			return;
		}
		// Not empty, since canCreateTask checked it, so types[0] exists as the preselected choice.
		Object[] types = scenarioModel.getAllVerifiedTaskTypes().toArray();
		TaskNode chosen = (TaskNode) JOptionPane.showInputDialog(this, "Task type:", "New Task",
			JOptionPane.QUESTION_MESSAGE, null, types, types[0]);
		// Null when the user cancels or closes the dialog.
		if (chosen == null)
		{
			return;
		}
		// The chosen entry is a task type; the tree gets a clone with its own parameters.
		TaskNode node = (TaskNode) chosen.clone();
		// Appended after the sequence's last child, even when a task was selected.
		getTreeModel().addTaskNode(getTargetSequence(), node);
		setSelection(node);
	}

	/** A property row: label and value, and the task parameter that the value belongs to, if any. */
	private static class Row
	{
		final String label;
		final Object value;
		/**
		 * Null for the name, iterations and other fixed rows; only rows with a parameter can be
		 * edited.
		 */
		final TaskParameter param;

		Row(String label, Object value, TaskParameter param)
		{
			this.label = label;
			this.value = value;
			this.param = param;
		}
	}

	/**
	 * Table model of the shown node's properties. A task parameter's String, StringBuffer or Integer
	 * value can be edited; the edit is kept on the parameter.
	 */
	private static class NodeProperties extends AbstractTableModel
	{
		private final List<Row> rows = new ArrayList<Row>();

		void load(AbstractInfoNode shown)
		{
			// Rows are rebuilt on every load; a null node leaves the table empty.
			rows.clear();
			if (shown != null)
			{
				rows.add(new Row("Name", shown.getName(), null));
			}
			// The checks do not exclude each other: a scenario gets both the sequence rows and the
			// distribution rows.
			if (shown instanceof TaskSequenceNode)
			{
				rows.add(new Row("Iterations", ((TaskSequenceNode) shown).getIterations(), null));
			}
			if (shown instanceof TaskSequenceDistributorNode)
			{
				DistributionInfo info = ((TaskSequenceDistributorNode) shown).getDistributionInfo();
				rows.add(new Row("Distribution type", info.getType(), null));
				rows.add(new Row("Instances", info.getInstances(), null));
			}
			if (shown instanceof TaskNode)
			{
				TaskNode task = (TaskNode) shown;
				rows.add(new Row("Class path", task.getClassPath(), null));
				if (!task.isVerified())
				{
					rows.add(new Row("Error", task.getErrorMsg(), null));
				}
				for (Object o : task.getTaskParameters())
				{
					TaskParameter p = (TaskParameter) o;
					// Keeping the parameter lets getValueAt show its current value after edits,
					// not the value read here.
					rows.add(new Row(p.getName(), p.getValue(), p));
				}
			}
			fireTableDataChanged();
		}

		public int getRowCount()
		{
			return rows.size();
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int column)
		{
			return column == 0 ? "Property" : "Value";
		}

		public Object getValueAt(int row, int column)
		{
			Row r = rows.get(row);
			// Parameter rows read the value kept on the parameter; other rows show the value read
			// at load time.
			return column == 0 ? r.label : r.param != null ? r.param.getValue() : r.value;
		}

		public boolean isCellEditable(int row, int column)
		{
			// A parameter holding a KeyValueVector or null cannot be edited.
			Object value = getValueAt(row, 1);
			return column == 1 && rows.get(row).param != null
				&& (value instanceof String || value instanceof StringBuffer || value instanceof Integer);
		}

		/** Sets the parameter's value of the same type; text that is not a whole number leaves an Integer. */
		public void setValueAt(Object value, int row, int column)
		{
			TaskParameter param = rows.get(row).param;
			// The editor gives text, which is turned back into the parameter's current value type.
			String text = String.valueOf(value);
			if (param.getValue() instanceof Integer)
			{
				try
				{
					// Surrounding blanks are ignored: " 42 " gives 42, while "4.2" or "" throws.
					param.setValue(Integer.valueOf(text.trim()));
				}
				catch (NumberFormatException e)
				{
					// Bad input keeps the old number and fires no update.
					return;
				}
			}
			else
			{
				// The value keeps its type: a StringBuffer parameter gets a new StringBuffer, any
				// other becomes a String.
				param.setValue(param.getValue() instanceof StringBuffer ? new StringBuffer(text) : text);
			}
			fireTableCellUpdated(row, column);
		}
	}
}
