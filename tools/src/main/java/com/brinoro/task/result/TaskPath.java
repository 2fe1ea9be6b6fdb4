package com.brinoro.task.result;

/**
 * Where a task ran: its scenario, sequences and itself, with their iterations.
 */
public class TaskPath
{
	private TaskPathElement[] path;

	public TaskPath(TaskPathElement[] path)
	{
		this.path = path;
	}

	/**
	 * Returns a copy of the elements, from the scenario to the task.
	 */
	public TaskPathElement[] getPath()
	{
		// A copy, so callers cannot replace or reorder the elements of this path.
		return path.clone();
	}

	/**
	 * Returns the elements joined by '/', e.g. "Scenario[1]/Seq/Task".
	 */
	public String getUniquePathName()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < path.length; i++)
		{
			// Each element prints with its iteration: ("Scenario",1), ("Seq",0), ("Task",0) give
			// "Scenario[1]/Seq/Task".
			buf.append(i == 0 ? "" : "/").append(path[i]);
		}
		return buf.toString();
	}
}
