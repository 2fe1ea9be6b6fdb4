/* Stand-in for the IDE IT job library (com.ideit.job): control of an installed job. */
package com.ideit.job;

/**
 * Starts and stops one installed job and reports the state of its queue.
 */
public interface JobController
{
	void addQueueListener(QueueListener l);

	void removeQueueListener(QueueListener l);

	/** Starts the job; its work is done by the handler's threads. */
	void start();

	/** Stops the job: waiting work is dropped, work in progress is discarded. */
	void abort();
}
