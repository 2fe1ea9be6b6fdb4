package com.brinoro.task.api;

import com.brinoro.task.log.Log;
import com.brinoro.task.model.TaskParameter;

import java.util.Map;

/**
 * A task type: declares its parameters and executes with their values.
 * Implementations need a public no-argument constructor.
 */
public interface Task
{
	/**
	 * The task's parameters with their default values, in order.
	 */
	TaskParameter[] getParameters();

	/**
	 * Executes the task; failure is an exception.
	 * @param params Parameter values by name.
	 * @param log The runtime's log.
	 * @param context Values shared by the tasks of one scenario run.
	 */
	void execute(Map<String, Object> params, Log log, Map<String, Object> context) throws Exception;
}
