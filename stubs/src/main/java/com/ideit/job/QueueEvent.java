/* Stand-in for the IDE IT job library (com.ideit.job): state of a job queue. */
package com.ideit.job;

import java.util.EventObject;

/**
 * The number of waiting work items and of items in progress of a job's queue.
 */
public class QueueEvent extends EventObject
{
	private final int numWaiting;
	private final int numInProgress;

	public QueueEvent(JobController source, int numWaiting, int numInProgress)
	{
		super(source);
		this.numWaiting = numWaiting;
		this.numInProgress = numInProgress;
	}

	public int getNumWaiting()
	{
		return numWaiting;
	}

	public int getNumInProgress()
	{
		return numInProgress;
	}
}
