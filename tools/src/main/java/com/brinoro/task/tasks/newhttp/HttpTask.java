package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.api.Task;
import com.brinoro.task.log.Log;
import com.brinoro.task.model.TaskParameter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the HTTP request tasks: sends the request with the run's session (user agent,
 * cookies), does not follow redirects, and fails when the status is not ResponseCode.
 */
abstract class HttpTask implements Task
{
	/** Context key of the user agent of the run (String). */
	static final String USER_AGENT = "http.userAgent";
	/** Context key of the cookies of the run: host -> (name -> value). */
	static final String COOKIES = "http.cookies";

	/** Read timeout in milliseconds. */
	static int readTimeout = 60000;

	/**
	 * Sets the request method and headers of the connection and writes the body, if any.
	 */
	abstract void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException;

	/**
	 * The URL, URL and ResponseCode parameters followed by the given ones.
	 */
	static TaskParameter[] parameters(TaskParameter... more)
	{
		// URL and ResponseCode always come first, e.g. the GET task's parameters are URL,
		// ResponseCode, RequestParameters.
		TaskParameter[] params = new TaskParameter[more.length + 2];
		params[0] = new TaskParameter("URL", "");
		params[1] = new TaskParameter("ResponseCode", Integer.valueOf(200));
		System.arraycopy(more, 0, params, 2, more.length);
		return params;
	}

	/**
	 * The request URL; the GET task adds the query string.
	 */
	String getUrl(Map<String, Object> params)
	{
		return text(params, "URL");
	}

	public void execute(Map<String, Object> params, Log log, Map<String, Object> context) throws Exception
	{
		String url = getUrl(params);
		// ResponseCode must be an Integer. Because this is outside the try, a missing one fails
		// without being logged and before any request is made.
		int expected = ((Integer) params.get("ResponseCode")).intValue();
		try
		{
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// Redirects are not followed, so a 302 can be checked against ResponseCode and the
			// cookies it sets are kept.
			conn.setInstanceFollowRedirects(false);
			conn.setUseCaches(false);
			conn.setReadTimeout(readTimeout);
			String agent = (String) context.get(USER_AGENT);
			if (agent != null && agent.length() > 0)
			{
				conn.setRequestProperty("User-Agent", agent);
			}
			// Cookies are keyed by host only, with no path, domain, port or expiry check.
			Map<String, String> cookies = cookies(context, u.getHost());
			if (!cookies.isEmpty())
			{
				StringBuffer header = new StringBuffer();
				for (Map.Entry<String, String> c : cookies.entrySet())
				{
					// All cookies go in one header, e.g. "a=1; b=2".
					header.append(header.length() == 0 ? "" : "; ").append(c.getKey()).append('=').append(c.getValue());
				}
				conn.setRequestProperty("Cookie", header.toString());
			}
			// The headers above must be set before sendRequest, which may open the output stream.
			sendRequest(conn, params);
			int status = conn.getResponseCode();
			log.info(conn.getRequestMethod() + " " + url + " -> " + status);
			for (Map.Entry<String, List<String>> h : conn.getHeaderFields().entrySet())
			{
				if ("Set-Cookie".equalsIgnoreCase(h.getKey()))
				{
					for (String c : h.getValue())
					{
						// Only the name=value before the first ';' is kept, so attributes such as
						// Path are dropped. A pair with no '=' or an empty name is ignored.
						String pair = c.split(";", 2)[0];
						int eq = pair.indexOf('=');
						if (eq > 0)
						{
							// Stored in the run's map, so later requests to the same host send it.
							cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
						}
					}
				}
			}
			// The body is read fully and dropped so the connection can be reused. For statuses of
			// 400 and above the body is on the error stream, which may be null.
			try (InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream())
			{
				if (in != null)
				{
					in.readAllBytes();
				}
			}
			// Checked after the body is read. Any status passes when it is the expected one, even
			// 500.
			if (status != expected)
			{
				throw new IOException("expected status " + expected + ", got " + status);
			}
		}
		catch (Exception ex)
		{
			log.error(url + ": " + ex);
			// Logged and rethrown unchanged; the executor records it as the task's error.
			throw ex;
		}
	}

	/**
	 * The cookies of the run for that host, made on first use.
	 */
	static Map<String, String> cookies(Map<String, Object> context, String host)
	{
		Map<String, Map<String, String>> all = (Map<String, Map<String, String>>) context.get(COOKIES);
		// Created on first use, so requests work without a preceding init task. The user agent
		// then stays unset.
		if (all == null)
		{
			all = new HashMap<String, Map<String, String>>();
			context.put(COOKIES, all);
		}
		Map<String, String> cookies = all.get(host);
		if (cookies == null)
		{
			cookies = new HashMap<String, String>();
			all.put(host, cookies);
		}
		return cookies;
	}

	/**
	 * The parameter's value as text.
	 */
	static String text(Map<String, Object> params, String name)
	{
		// A missing parameter fails with NullPointerException.
		return params.get(name).toString();
	}

	/**
	 * The RequestParameters url-encoded, e.g. "a=1&b=x+y". Each character is one byte (ISO-8859-1),
	 * as the recorder decoded them.
	 */
	static String encode(Map<String, Object> params)
	{
		KeyValueVector kv = (KeyValueVector) params.get("RequestParameters");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < kv.size(); i++)
		{
			// Keys and values are encoded as ISO-8859-1. A null key or value is sent as the text
			// "null".
			String key = URLEncoder.encode(String.valueOf(kv.keyAt(i)), StandardCharsets.ISO_8859_1);
			String value = URLEncoder.encode(String.valueOf(kv.valueAt(i)), StandardCharsets.ISO_8859_1);
			buf.append(i == 0 ? "" : "&").append(key).append('=').append(value);
		}
		return buf.toString();
	}

	/**
	 * Makes the request a POST with that body; no Content-Type header when contentType is empty.
	 */
	static void post(HttpURLConnection conn, String contentType, byte[] body) throws IOException
	{
		conn.setRequestMethod("POST");
		if (contentType.length() > 0)
		{
			conn.setRequestProperty("Content-Type", contentType);
		}
		// Required before getOutputStream, which otherwise refuses to open the stream.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body);
		}
	}
}
