/*
 * Builds the scenario tree: the constructor makes the root, scenarios are appended under that
 * root, and sequences or tasks are appended under a given parent.
 */
package com.brinoro.task.model;

import javax.swing.tree.DefaultTreeModel;

/**
 * Tree model of a scenario model: root, scenarios, sequences and tasks.
 */
public class ScenarioTreeModel extends DefaultTreeModel
{
	public ScenarioTreeModel()
	{
		super(new TaskSequenceRootNode());
	}

	public void addDistributorNode(TaskSequenceDistributorNode node)
	{
		addNode((AbstractInfoNode) getRoot(), node);
	}

	public void addTaskSequenceNode(AbstractInfoNode parent, TaskSequenceNode node)
	{
		addNode(parent, node);
	}

	public void addTaskNode(AbstractInfoNode parent, TaskNode node)
	{
		addNode(parent, node);
	}

	private void addNode(AbstractInfoNode parent, AbstractInfoNode node)
	{
		// Inserting at the parent's child count adds the node as its last child, and
		// insertNodeInto notifies the tree's listeners.
		insertNodeInto(node, parent, parent.getChildCount());
	}
}
