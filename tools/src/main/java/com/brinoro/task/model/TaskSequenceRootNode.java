package com.brinoro.task.model;

/**
 * Root of the scenario tree; its children are the scenarios.
 */
public class TaskSequenceRootNode extends AbstractInfoNode
{
	public TaskSequenceRootNode()
	{
		// The root's name is fixed; it holds no other data.
		super("Scenarios");
	}
}
