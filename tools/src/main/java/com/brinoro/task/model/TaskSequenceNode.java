package com.brinoro.task.model;

/**
 * A sequence of tasks and sequences, run the given number of iterations.
 */
public class TaskSequenceNode extends AbstractInfoNode
{
	private int iterations;

	public TaskSequenceNode(String name)
	{
		// A sequence made without a count runs once.
		this(name, 1);
	}

	public TaskSequenceNode(String name, int iterations)
	{
		super(name);
		this.iterations = iterations;
	}

	public int getIterations()
	{
		return iterations;
	}

	public void setIterations(int iterations)
	{
		this.iterations = iterations;
	}
}
