/*
 * Posts the SOAP Content as text, with the given ContentType and a SOAPAction header.
 */
package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.model.TaskParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * POST of a SOAP message (Content) with the given ContentType and SOAPAction header.
 */
public class HttpPostSOAPTask extends HttpTask
{
	public TaskParameter[] getParameters()
	{
		return parameters(new TaskParameter("ContentType", ""), new TaskParameter("Content", new StringBuffer()),
			new TaskParameter("SOAPAction", ""));
	}

	void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException
	{
		// Set before post(), because getOutputStream connects and request headers cannot be
		// changed after that.
		conn.setRequestProperty("SOAPAction", text(params, "SOAPAction"));
		// Content bytes use the JVM's default charset.
		post(conn, text(params, "ContentType"), text(params, "Content").getBytes());
	}
}
