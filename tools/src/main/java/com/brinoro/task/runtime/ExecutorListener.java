package com.brinoro.task.runtime;

import com.brinoro.task.result.BasicTaskResult;

/**
 * Told about each task a scenario executor has run.
 */
public interface ExecutorListener
{
	/**
	 * Called for each executed task.
	 */
	void taskExecuted(BasicTaskResult result);
}
