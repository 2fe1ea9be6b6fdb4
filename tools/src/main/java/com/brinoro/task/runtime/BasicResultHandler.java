package com.brinoro.task.runtime;

import com.brinoro.task.result.BasicTaskResult;
import com.brinoro.task.result.TaskPathElement;
import com.brinoro.task.result.TaskSummary;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects task results into one summary per scenario, with one child summary per task.
 */
public class BasicResultHandler
{
	private Map<String, TaskSummary> scenarios = new LinkedHashMap<String, TaskSummary>();
	/**
	 * Keyed by object identity: two equal task objects get separate summaries, and one object
	 * keeps one summary across all its runs.
	 */
	private Map<Object, TaskSummary> tasks = new IdentityHashMap<Object, TaskSummary>();

	/**
	 * Returns the summary of the scenario of that name, made on first use.
	 */
	public TaskSummary getScenarioSummary(String name)
	{
		TaskSummary summary = scenarios.get(name);
		if (summary == null)
		{
			// Level 2, so a scenario prints one tab in, under a level 1 summary.
			summary = new TaskSummary(name, 2);
			scenarios.put(name, summary);
		}
		return summary;
	}

	/**
	 * Counts a result in the summary of its task, named by the task's path below the scenario.
	 * @param task The executed task (identifies its summary).
	 */
	public void addResult(Object task, BasicTaskResult result)
	{
		TaskSummary summary = tasks.get(task);
		if (summary == null)
		{
			TaskPathElement[] path = result.getTaskPath().getPath();
			StringBuffer name = new StringBuffer();
			// Element 0 is the scenario and names the parent summary; the task's name is the rest,
			// without iterations: ("Scn",1), ("Seq",2), ("Login",0) give "Seq/Login" under "Scn".
			for (int i = 1; i < path.length; i++)
			{
				name.append(i == 1 ? "" : "/").append(path[i].getName());
			}
			// Made on the task's first result; later results reuse it. A path holding only the
			// scenario gives an empty name.
			summary = new TaskSummary(name.toString(), 3);
			tasks.put(task, summary);
			getScenarioSummary(path[0].getName()).addTaskSummary(summary);
		}
		summary.addResult(result.getExecutionError());
	}

	public List<TaskSummary> getScenarioSummaries()
	{
		// A copy, in the order the scenarios were first seen.
		return new ArrayList<TaskSummary>(scenarios.values());
	}

	/**
	 * Forgets all results.
	 */
	public void clear()
	{
		scenarios.clear();
		tasks.clear();
	}
}
