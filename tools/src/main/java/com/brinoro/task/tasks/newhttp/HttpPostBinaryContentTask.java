package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.model.TaskParameter;
import com.ideit.util.StringBinaryUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * POST of a binary body with the given ContentType; the Content holds the bytes as
 * StringBinaryUtil text.
 */
public class HttpPostBinaryContentTask extends HttpTask
{
	public TaskParameter[] getParameters()
	{
		return parameters(new TaskParameter("ContentType", ""), new TaskParameter("Content", new StringBuffer()));
	}

	void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException
	{
		// StringBinaryUtil turns the Content text into the raw bytes to send. An empty ContentType
		// sends no Content-Type header.
		post(conn, text(params, "ContentType"), StringBinaryUtil.decode(text(params, "Content")));
	}
}
