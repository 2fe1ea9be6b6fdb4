package com.brinoro.task.result;

/**
 * One step of a task path: the name of a scenario, sequence or task, and its iteration
 * (1-based; 0 when the node does not repeat).
 */
public class TaskPathElement
{
	private String name;
	private int iteration;

	public TaskPathElement(String name, int iteration)
	{
		this.name = name;
		this.iteration = iteration;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * The name, followed by the iteration in brackets when there is one.
	 */
	public String toString()
	{
		// An iteration of 0 or less prints the bare name: ("Seq",0) gives "Seq", ("Seq",3) gives
		// "Seq[3]".
		return iteration > 0 ? name + "[" + iteration + "]" : name;
	}
}
