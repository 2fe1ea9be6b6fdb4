/*
 * Posts the RequestParameters as a url-encoded form body, e.g. "a=1&b=x+y".
 */
package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.model.TaskParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * POST of a form: the RequestParameters url-encoded as the body.
 */
public class HttpPostTask extends HttpTask
{
	public TaskParameter[] getParameters()
	{
		// parameters puts URL and ResponseCode first.
		return parameters(new TaskParameter("RequestParameters", new KeyValueVector()));
	}

	void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException
	{
		// The encoded text is ASCII only, so getBytes() gives the same bytes in any
		// ASCII-compatible default charset.
		post(conn, "application/x-www-form-urlencoded", encode(params).getBytes());
	}
}
