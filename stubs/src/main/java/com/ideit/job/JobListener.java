/* Stand-in for the IDE IT job library (com.ideit.job): listener of a job's life cycle. */
package com.ideit.job;

/**
 * Told when a job ends or fails. The calls may come from any thread.
 */
public interface JobListener
{
	/** The job was stopped by its controller before it was done. */
	void jobWasAborted(JobEvent e);

	/** The job has nothing left to do. */
	void jobWasCompleted(JobEvent e);

	/** The job met an unexpected error ({@link JobEvent#getException()}); it goes on. */
	void jobInternalFailure(JobEvent e);
}
