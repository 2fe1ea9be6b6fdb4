package com.brinoro.task.result;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts of OK, failed and timed out task executions, as a tree: the counts of a summary
 * are its own plus those of its child summaries (e.g. total, scenarios, tasks).
 */
public class TaskSummary
{
	private String name;
	private int level;
	private long ok;
	private long failed;
	private long timedout;
	/**
	 * Child counts are summed on every getter call, not stored, so results added to a child later
	 * show in its parents.
	 */
	private List<TaskSummary> summaries = new ArrayList<TaskSummary>();

	/**
	 * @param level Depth in the tree, 1 for the top; toString indents by it.
	 */
	public TaskSummary(String name, int level)
	{
		this.name = name;
		this.level = level;
	}

	public String getName()
	{
		return name;
	}

	public void addTaskSummary(TaskSummary summary)
	{
		summaries.add(summary);
	}

	public List<TaskSummary> getSummaries()
	{
		return summaries;
	}

	/**
	 * Counts one execution: OK without error, else timed out or failed.
	 */
	public void addResult(TaskExecutionError error)
	{
		// Each execution goes into exactly one of the three counts.
		if (error == null)
		{
			ok++;
		}
		else if (error.isTimeout())
		{
			timedout++;
		}
		else
		{
			failed++;
		}
	}

	public long getTasksOkCount()
	{
		// A recursive sum: a summary with 1 OK and children with 2 and 3 OK reports 6.
		long n = ok;
		for (TaskSummary s : summaries)
		{
			n += s.getTasksOkCount();
		}
		return n;
	}

	public long getTasksFailedCount()
	{
		long n = failed;
		for (TaskSummary s : summaries)
		{
			n += s.getTasksFailedCount();
		}
		return n;
	}

	public long getTasksTimedoutCount()
	{
		long n = timedout;
		for (TaskSummary s : summaries)
		{
			n += s.getTasksTimedoutCount();
		}
		return n;
	}

	/**
	 * One line per summary of the tree, e.g. "\tLogin: 2 OK, 0 failed, 0 timeout".
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Level 1 gets no tab, level 3 two tabs.
		for (int i = 1; i < level; i++)
		{
			buf.append('\t');
		}
		buf.append(name).append(": ").append(getTasksOkCount()).append(" OK, ").append(getTasksFailedCount())
			.append(" failed, ").append(getTasksTimedoutCount()).append(" timeout");
		for (TaskSummary s : summaries)
		{
			// Each child starts a new line, indented by its own level, not by its depth below this
			// summary.
			buf.append('\n').append(s);
		}
		return buf.toString();
	}
}
