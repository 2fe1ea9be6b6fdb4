package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.Task;
import com.brinoro.task.log.Log;
import com.brinoro.task.model.TaskParameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Starts the HTTP session of a scenario run: the user agent of the following requests
 * and an empty cookie store.
 */
public class HttpInitTask implements Task
{
	public TaskParameter[] getParameters()
	{
		return new TaskParameter[] { new TaskParameter("UserAgent", "") };
	}

	public void execute(Map<String, Object> params, Log log, Map<String, Object> context)
	{
		context.put(HttpTask.USER_AGENT, HttpTask.text(params, "UserAgent"));
		// A fresh store replaces any cookies set earlier in the run, so each init starts a new
		// session for every host.
		context.put(HttpTask.COOKIES, new HashMap<String, Map<String, String>>());
	}
}
