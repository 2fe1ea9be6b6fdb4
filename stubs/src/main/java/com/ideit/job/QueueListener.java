/* Stand-in for the IDE IT job library (com.ideit.job): listener of a job queue. */
package com.ideit.job;

/**
 * Told whenever a job's queue changes. The calls may come from any thread.
 */
public interface QueueListener
{
	void queueChanged(QueueEvent e);
}
