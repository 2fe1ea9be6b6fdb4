/*
 * Builds a GET request whose URL carries the url-encoded RequestParameters; HttpTask.execute takes
 * the URL from getUrl, sends the request with the run's session and checks the status.
 */
package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.model.TaskParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * GET request; the RequestParameters are sent as the query string.
 */
public class HttpGetTask extends HttpTask
{
	public TaskParameter[] getParameters()
	{
		return parameters(new TaskParameter("RequestParameters", new KeyValueVector()));
	}

	String getUrl(Map<String, Object> params)
	{
		String url = text(params, "URL");
		String query = encode(params);
		return query.length() == 0 ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query;
	}

	void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException
	{
		conn.setRequestMethod("GET");
	}
}
