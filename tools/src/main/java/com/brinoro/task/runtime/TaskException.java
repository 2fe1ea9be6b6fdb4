package com.brinoro.task.runtime;

/**
 * A scenario cannot be run, e.g. a task class cannot be loaded.
 */
public class TaskException extends Exception
{
	/**
	 * Keeps the cause, so the underlying load failure stays in the stack trace.
	 */
	public TaskException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
