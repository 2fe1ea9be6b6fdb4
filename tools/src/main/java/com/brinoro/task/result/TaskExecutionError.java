package com.brinoro.task.result;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketTimeoutException;

/**
 * Why a task failed: the exception's message and stack trace, and whether it was a timeout.
 */
public class TaskExecutionError
{
	private String errorMessage;
	private String stackTrace;
	private boolean timeout;

	/**
	 * @param ex The exception the task threw; a SocketTimeoutException is a timeout.
	 */
	public TaskExecutionError(Throwable ex)
	{
		// toString gives the class name, plus the message when there is one, so an exception
		// without a message still has a text.
		errorMessage = ex.toString();
		StringWriter out = new StringWriter();
		ex.printStackTrace(new PrintWriter(out));
		stackTrace = out.toString();
		// Only a SocketTimeoutException or a subclass of it counts as a timeout; every other
		// exception is a failure.
		timeout = ex instanceof SocketTimeoutException;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	public String getStackTrace()
	{
		return stackTrace;
	}

	public boolean isTimeout()
	{
		return timeout;
	}
}
