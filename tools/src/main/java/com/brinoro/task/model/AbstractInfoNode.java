package com.brinoro.task.model;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Node of the scenario tree; it has a name, shown as its text.
 */
public abstract class AbstractInfoNode extends DefaultMutableTreeNode
{
	private String name;

	protected AbstractInfoNode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String toString()
	{
		// JTree shows a node's toString, so this name is the node's text.
		return name;
	}
}
