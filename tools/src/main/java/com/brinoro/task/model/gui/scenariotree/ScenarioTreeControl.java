package com.brinoro.task.model.gui.scenariotree;

import com.brinoro.task.model.ScenarioModel;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeCellRenderer;

import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.xmlactions.ActionManager;

/**
 * Panel with the scenario tree and, in props view mode 2, the selected node's properties beside it.
 * Registers the context command "new-task-command", which adds a task to the selected sequence.
 */
public class ScenarioTreeControl extends JPanel
{
	protected ScenarioTree tree;

	private final ActionCommand newTaskCommand;

	public ScenarioTreeControl(ActionManager actionManager)
	{
		super(new BorderLayout());
		tree = new ScenarioTree();
		// The props view is put in the split pane even while hidden, so it has the parent that
		// setObjectPropsViewMode revalidates.
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), tree.getPropsView());
		// Extra width is shared equally between the tree and the properties.
		split.setResizeWeight(0.5);
		add(split, BorderLayout.CENTER);

		newTaskCommand = new ActionCommand(this, "new-task-command")
		{
			public void execute()
			{
				createTaskNode();
			}
		};
		actionManager.addActionCommand(newTaskCommand);
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				// The tree's own listener reloads the properties; this one only updates the
				// command state.
				enableControls();
			}
		});
		// No model is set yet, so canCreateTask is false and the command starts disabled.
		enableControls();
	}

	/** Shows the tree of this model. */
	public void setScenarioModel(ScenarioModel model)
	{
		tree.setScenarioModel(model);
		// Another model may or may not have verified task types, so the command state is checked
		// again.
		enableControls();
	}

	public void setScenarioTreeRenderer(TreeCellRenderer renderer)
	{
		tree.setCellRenderer(renderer);
	}

	/** Enables the new task command when a task can be added to the selection. */
	protected void enableControls()
	{
		newTaskCommand.setEnabled(tree.canCreateTask());
	}

	/** Adds a task of a type the user chooses to the selected sequence. */
	protected void createTaskNode()
	{
		tree.createNode(ScenarioTree.TASK_NODE, null);
	}
}
