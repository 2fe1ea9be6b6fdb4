package com.brinoro.task.model.gui.scenariotree;

import com.brinoro.task.model.AbstractInfoNode;

import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * Single selection model of the scenario tree, giving the selected node.
 */
public class ScenarioTreeSelectionModel extends DefaultTreeSelectionModel
{
	public ScenarioTreeSelectionModel()
	{
		setSelectionMode(SINGLE_TREE_SELECTION);
	}

	/**
	 * @return the selected node, or null when nothing is selected.
	 */
	public AbstractInfoNode getSelectedNode()
	{
		TreePath path = getSelectionPath();
		// With single selection the path's last component is the one selected node; the cast
		// expects every tree node to be an AbstractInfoNode.
		return path == null ? null : (AbstractInfoNode) path.getLastPathComponent();
	}
}
