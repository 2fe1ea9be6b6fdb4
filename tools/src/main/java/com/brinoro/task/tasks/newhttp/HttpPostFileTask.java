package com.brinoro.task.tasks.newhttp;

import com.brinoro.task.api.KeyValueVector;
import com.brinoro.task.model.TaskParameter;
import com.ideit.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * POST of a file upload form (multipart/form-data): the RequestParameters as fields, then the
 * file part. The Content is Base64 unless the InputContentType is text, then one byte per character (ISO-8859-1).
 */
public class HttpPostFileTask extends HttpTask
{
	/**
	 * The boundary must not occur in any field or in the file content, or the server splits the
	 * body there.
	 */
	private static final String BOUNDARY = "----BrinoRoBoundary7d3a1f9c";

	public TaskParameter[] getParameters()
	{
		return parameters(new TaskParameter("RequestParameters", new KeyValueVector()),
			new TaskParameter("InputName", ""), new TaskParameter("InputFileName", ""),
			new TaskParameter("InputContentType", ""), new TaskParameter("Content", new StringBuffer()));
	}

	void sendRequest(HttpURLConnection conn, Map<String, Object> params) throws IOException
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		KeyValueVector fields = (KeyValueVector) params.get("RequestParameters");
		for (int i = 0; i < fields.size(); i++)
		{
			// One part per request parameter, in order. Names and values are written as they are,
			// without escaping.
			write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fields.keyAt(i)
				+ "\"\r\n\r\n" + fields.valueAt(i) + "\r\n");
		}
		String contentType = text(params, "InputContentType");
		write(body, "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + text(params, "InputName")
			+ "\"; filename=\"" + text(params, "InputFileName") + "\"\r\nContent-Type: " + contentType + "\r\n\r\n");
		// Text content is sent as is. Any other type is taken as Base64 text and decoded, e.g.
		// four Base64 characters give three bytes.
		byte[] content = text(params, "Content").getBytes(StandardCharsets.ISO_8859_1);
		body.write(contentType.toLowerCase().startsWith("text") ? content : Base64.decode(content));
		// The CRLF ends the file part. The closing boundary with its trailing "--" marks the end
		// of the form.
		write(body, "\r\n--" + BOUNDARY + "--\r\n");
		post(conn, "multipart/form-data; boundary=" + BOUNDARY, body.toByteArray());
	}

	/**
	 * Writes the text one byte per character (ISO-8859-1), as the recorder decoded the form.
	 */
	private static void write(ByteArrayOutputStream out, String text) throws IOException
	{
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
	}
}
