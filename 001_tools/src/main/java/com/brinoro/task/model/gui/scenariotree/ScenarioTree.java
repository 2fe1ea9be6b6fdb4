package com.brinoro.task.model.gui.scenariotree;

import com.brinoro.task.distribution.DistributionInfo;
import com.brinoro.task.model.AbstractInfoNode;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.ScenarioTreeModel;
import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskParameter;
import com.brinoro.task.model.TaskSequenceDistributorNode;
import com.brinoro.task.model.TaskSequenceNode;
import com.brinoro.task.model.TaskSequenceRootNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Tree over a scenario model's ScenarioTreeModel, with a table of the selected node's properties
 * (shown by the ScenarioTreeControl beside the tree in props view mode 2). Names, iterations,
 * distribution and String or Integer task parameter values can be edited in the table.
 */
public class ScenarioTree extends JTree
{
	/** Node type of createNode: a task. */
	public static final int TASK_NODE = 2;

	/** Props view mode: the selected node's properties beside the tree. */
	public static final int PROPS_BESIDE = 2;

	private ScenarioModel scenarioModel;
	private final ScenarioTreeSelectionModel selection = new ScenarioTreeSelectionModel();
	private final NodeProperties properties = new NodeProperties();
	private final JTable propsTable = new JTable(properties);
	private final JScrollPane propsView = new JScrollPane(propsTable);

	public ScenarioTree()
	{
		super(new ScenarioTreeModel());
		setSelectionModel(selection);
		setShowsRootHandles(true);
		propsView.setVisible(false);
		addTreeSelectionListener(e -> showNodeProperties(selection.getSelectedNode()));
	}

	/** Shows the tree of this model. */
	public void setScenarioModel(ScenarioModel model)
	{
		scenarioModel = model;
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
		if (propsView.getParent() != null)
		{
			propsView.getParent().revalidate();
		}
	}

	/** Selects the node, expanding and scrolling to it. */
	public void setSelection(AbstractInfoNode node)
	{
		TreePath path = new TreePath(node.getPath());
		setSelectionPath(path);
		scrollPathToVisible(path);
	}

	/** Expands the node's parents and scrolls to it, without selecting it. */
	public void makeVisibleAndScrollTo(TaskNode node)
	{
		scrollPathToVisible(new TreePath(node.getPath()));
	}

	/** Shows the node's properties in the properties view (none for null); a pending edit is applied first. */
	public void showNodeProperties(AbstractInfoNode node)
	{
		if (propsTable.isEditing())
		{
			propsTable.getCellEditor().stopCellEditing();
		}
		properties.load(node);
	}

	/** The sequence a new task goes to: the selected sequence, or the selected task's sequence; else null. */
	TaskSequenceNode getTargetSequence()
	{
		AbstractInfoNode node = selection.getSelectedNode();
		if (node instanceof TaskNode)
		{
			node = (AbstractInfoNode) node.getParent();
		}
		return node instanceof TaskSequenceNode ? (TaskSequenceNode) node : null;
	}

	/** True when a task can be added: a target sequence and verified task types exist. */
	boolean canCreateTask()
	{
		return getTargetSequence() != null && scenarioModel != null
			&& !scenarioModel.getAllVerifiedTaskTypes().isEmpty();
	}

	/**
	 * Adds a new node to the selection's sequence and selects it. Only TASK_NODE is created:
	 * a clone of taskType, or when taskType is null of the verified task type the user chooses.
	 * Does nothing when no task can be added or the user cancels.
	 */
	public void createNode(int type, TaskNode taskType)
	{
		if (type != TASK_NODE || !canCreateTask())
		{
			return;
		}
		if (taskType == null)
		{
			Object[] types = scenarioModel.getAllVerifiedTaskTypes().toArray();
			taskType = (TaskNode) JOptionPane.showInputDialog(this, "Task type:", "New Task",
				JOptionPane.QUESTION_MESSAGE, null, types, types[0]);
			if (taskType == null)
			{
				return;
			}
		}
		TaskNode node = (TaskNode) taskType.clone();
		getTreeModel().addTaskNode(getTargetSequence(), node);
		setSelection(node);
	}

	/** A property row: label, value, and how to set it from text (null = read-only). */
	private record Row(String label, Object value, Consumer<String> setter)
	{
	}

	/** Table model of the shown node's properties. */
	private class NodeProperties extends AbstractTableModel
	{
		private AbstractInfoNode node;
		private final List<Row> rows = new ArrayList<Row>();

		void load(AbstractInfoNode shown)
		{
			node = shown;
			rows.clear();
			if (shown != null)
			{
				rows.add(new Row("Name", shown.getName(), shown instanceof TaskSequenceRootNode ? null : shown::setName));
			}
			if (shown instanceof TaskSequenceNode seq)
			{
				rows.add(new Row("Iterations", seq.getIterations(), v -> seq.setIterations(Integer.parseInt(v.trim()))));
			}
			if (shown instanceof TaskSequenceDistributorNode scenario)
			{
				DistributionInfo info = scenario.getDistributionInfo();
				rows.add(new Row("Distribution type", info.getType(), info::setType));
				rows.add(new Row("Instances", info.getInstances(), v -> info.setInstances(Integer.parseInt(v.trim()))));
			}
			if (shown instanceof TaskNode task)
			{
				rows.add(new Row("Class path", task.getClassPath(), null));
				if (!task.isVerified())
				{
					rows.add(new Row("Error", task.getErrorMsg(), null));
				}
				for (Object o : task.getTaskParameters())
				{
					TaskParameter p = (TaskParameter) o;
					Object value = p.getValue();
					Consumer<String> setter = null;
					if (value == null || value instanceof String)
					{
						setter = p::setValue;
					}
					else if (value instanceof Integer)
					{
						setter = v -> p.setValue(Integer.valueOf(v.trim()));
					}
					rows.add(new Row(p.getName(), value, setter));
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
			return column == 0 ? r.label() : r.value();
		}

		public boolean isCellEditable(int row, int column)
		{
			return column == 1 && rows.get(row).setter() != null;
		}

		/** Sets the property from the edited text; text that is no number for a number is ignored. */
		public void setValueAt(Object value, int row, int column)
		{
			try
			{
				rows.get(row).setter().accept(value.toString());
				getTreeModel().nodeChanged(node);
			}
			catch (NumberFormatException e)
			{
				// keep the old value
			}
			load(node);
		}
	}
}
