package com.brinoro.task.runtime;

import com.brinoro.task.log.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

/**
 * What the tasks of a scenario executor share: the log, the values each run's context
 * starts with, and whether a run stops at its first failed task.
 */
public class BasicTaskRuntime
{
	private Map<String, Object> properties;
	private Log log;
	/**
	 * False unless setStopOnError is called; the constructor does not set it.
	 */
	private boolean stopOnError;

	/**
	 * @param name The runtime's name (not kept).
	 * @param properties The values each scenario run's context starts with.
	 * @param log The tasks' log.
	 * @param executorService Not used: tasks run in the executing thread.
	 */
	public BasicTaskRuntime(String name, HashMap properties, Log log, ExecutorService executorService)
	{
		// The map is kept, not copied, so later changes to it show in getProperties.
		this.properties = properties;
		this.log = log;
	}

	public Log getLog()
	{
		return log;
	}

	public Map<String, Object> getProperties()
	{
		return properties;
	}

	public boolean isStopOnError()
	{
		return stopOnError;
	}

	/**
	 * @param stopOnError true: the rest of a scenario run is skipped after a failed task.
	 */
	public void setStopOnError(boolean stopOnError)
	{
		this.stopOnError = stopOnError;
	}
}
