package com.brinoro.task.result;

/**
 * The result of one task execution.
 */
public class BasicTaskResult
{
	private TaskPath taskPath;
	/**
	 * Null means success; TaskSummary counts it as OK.
	 */
	private TaskExecutionError executionError;

	/**
	 * @param executionError null when the task succeeded.
	 */
	public BasicTaskResult(TaskPath taskPath, TaskExecutionError executionError)
	{
		this.taskPath = taskPath;
		this.executionError = executionError;
	}

	public TaskPath getTaskPath()
	{
		return taskPath;
	}

	/**
	 * Returns the error, or null when the task succeeded.
	 */
	public TaskExecutionError getExecutionError()
	{
		return executionError;
	}
}
