/*
 * Posts the Content text as the request body, with the given ContentType, through HttpTask.post.
 */
package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.model.TaskParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * POST of a text body (Content) with the given ContentType.
 */
public class HttpPostContentTask extends HttpTask
{
	public TaskParameter[] getParameters()
	{
		return parameters(new TaskParameter("ContentType", ""), new TaskParameter("Content", new StringBuffer()));
	}

	void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException
	{
		// getBytes() uses the JVM's default charset; an empty ContentType sends no Content-Type
		// header.
		post(conn, text(params, "ContentType"), text(params, "Content").getBytes());
	}
}
