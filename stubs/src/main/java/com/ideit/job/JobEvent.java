/* Stand-in for the IDE IT job library (com.ideit.job): event of a job's life cycle. */
package com.ideit.job;

import java.util.EventObject;

/**
 * An event sent to {@link JobListener}s; the source is the job's {@link JobController}.
 */
public class JobEvent extends EventObject
{
	private final Throwable exception;

	public JobEvent(JobController source, Throwable exception)
	{
		super(source);
		this.exception = exception;
	}

	/**
	 * Returns the cause of an internal failure, or null.
	 */
	public Throwable getException()
	{
		return exception;
	}

	public String toString()
	{
		return "JobEvent[" + getSource() + (exception != null ? ", " + exception : "") + "]";
	}
}
