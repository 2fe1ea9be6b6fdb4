package com.brinoro.task.runtime.exec;

import com.brinoro.task.result.BasicTaskResult;
import com.brinoro.task.result.TaskExecutionError;
import com.brinoro.task.result.TaskPath;
import com.brinoro.task.result.TaskPathElement;
import com.brinoro.task.result.TaskSummary;
import com.brinoro.task.runtime.BasicResultHandler;
import com.brinoro.task.runtime.BasicTaskRuntime;
import com.brinoro.task.runtime.ExecutorListener;
import com.brinoro.task.runtime.PreparedScenario.ExecNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs prepared scenarios in the calling thread and reports each task's result to the
 * listeners and the result handler.
 */
public class ScenarioExecutor
{
	private BasicTaskRuntime taskRuntime;
	private BasicResultHandler resultHandler;
	private List<ExecutorListener> listeners = new ArrayList<ExecutorListener>();

	/**
	 * @param local The tasks run in this JVM (the only way supported).
	 */
	public ScenarioExecutor(BasicTaskRuntime taskRuntime, BasicResultHandler resultHandler, boolean local)
	{
		this.taskRuntime = taskRuntime;
		this.resultHandler = resultHandler;
	}

	public BasicTaskRuntime getTaskRuntime()
	{
		return taskRuntime;
	}

	public void addExecutorListener(ExecutorListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Forgets the results.
	 */
	public void clear()
	{
		resultHandler.clear();
	}

	/**
	 * Runs the scenario once: its tasks and sequences in order, each sequence its iterations,
	 * all with one context (e.g. the HTTP session). With stop on error the rest of the run is
	 * skipped after a failed task.
	 * @param async Ignored: the run is always done when this returns.
	 */
	public void execute(ExecNode scenario, boolean async)
	{
		// The returned summary is not used here; only the call on the handler for this scenario
		// name matters.
		resultHandler.getScenarioSummary(scenario.getName());
		List<TaskPathElement> path = new ArrayList<TaskPathElement>();
		// The scenario is the first path element; index 0 marks a single pass.
		path.add(new TaskPathElement(scenario.getName(), 0));
		// Each run gets a shallow copy of the runtime properties as its context. Keys a task adds
		// stay in this run, but mutable values are shared.
		run(scenario, path, new HashMap<String, Object>(taskRuntime.getProperties()));
	}

	/**
	 * Runs the children of a node; returns false when the run is to stop.
	 */
	private boolean run(ExecNode node, List<TaskPathElement> path, Map<String, Object> context)
	{
		for (ExecNode child : node.getChildren())
		{
			// A task node runs once whatever its iterations. A sequence runs its iterations, and
			// not at all when they are 0 or negative.
			int n = child.getTask() != null ? 1 : child.getIterations();
			for (int i = 0; i < n; i++)
			{
				// Iteration numbers count from 1 only when a node repeats, e.g. iterations 3 give
				// 1, 2, 3. A single pass is recorded as 0.
				path.add(new TaskPathElement(child.getName(), n > 1 ? i + 1 : 0));
				boolean go = child.getTask() != null ? runTask(child, path, context) : run(child, path, context);
				// The path is one shared list, so the element is removed before the stop check and
				// the caller sees the path restored even on an early return.
				path.remove(path.size() - 1);
				if (!go)
				{
					return false;
				}
			}
		}
		return true;
	}

	private boolean runTask(ExecNode task, List<TaskPathElement> path, Map<String, Object> context)
	{
		TaskExecutionError error = null;
		try
		{
			task.getTask().execute(task.getParams(), taskRuntime.getLog(), context);
		}
		catch (Exception ex)
		{
			// Any Exception from the task becomes its error and the run goes on. An Error is not
			// caught, so no result is recorded for it.
			error = new TaskExecutionError(ex);
		}
		// Copied into an array because the path list keeps changing after this task.
		BasicTaskResult result = new BasicTaskResult(new TaskPath(path.toArray(new TaskPathElement[0])), error);
		resultHandler.addResult(task, result);
		for (ExecutorListener listener : listeners)
		{
			listener.taskExecuted(result);
		}
		// The result is reported to the handler and listeners first. A failed task stops the run
		// only when stop on error is set.
		return error == null || !taskRuntime.isStopOnError();
	}

	/**
	 * Returns one summary per scenario run since clear(), each with a child per task.
	 */
	public List<TaskSummary> listScenarioSummaries()
	{
		return resultHandler.getScenarioSummaries();
	}
}
