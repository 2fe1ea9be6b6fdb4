package com.brinoro.tools.httpproxy.multipart;

import com.brinoro.tools.httpproxy.HttpRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits the <tt>multipart/form-data</tt> body of a request into its parts.
 * It reads exactly Content-Length bytes from the request's stream (reading more
 * would block on the open connection) and parses them in memory.
 */
public class MultipartParser
{
	/**
	 * The ";" or whitespace before "name=" keeps NAME from matching inside filename="...", where
	 * "name" follows an "e".
	 */
	private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern FILENAME = Pattern.compile("[;\\s]filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final byte[] CRLF = {'\r', '\n'};
	private static final byte[] CRLF2 = {'\r', '\n', '\r', '\n'};

	private final byte[] body;
	/** CRLF "--" boundary: the end of a part's content. */
	private final byte[] delimiter;
	/** Position just after the last delimiter found, -1 after the closing one or when there is none. */
	private int pos;

	/**
	 * Reads the body of the request.
	 * @param maxPostSize not used: the caller passes the Content-Length, which is what is read
	 * @throws IOException when the content type names no boundary, or the body is short
	 */
	public MultipartParser(HttpRequest req, int maxPostSize) throws IOException
	{
		String type = req.getContentType();
		int b = type.toLowerCase().indexOf("boundary=");
		if (b < 0)
		{
			throw new IOException("no multipart boundary in content type: " + type);
		}
		// Takes the text after "boundary=" (9 chars) up to the next ";", without quotes. For
		// example, multipart/form-data; boundary="xyz"; a=b gives xyz.
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		// ISO-8859-1 maps each char to one byte, so the delimiter compares directly with the raw
		// body bytes.
		delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

		body = new byte[req.getContentLength()];
		InputStream in = req.getInputStream();
		// read may return fewer bytes than asked, so this loops until the array is full. End of
		// stream before that is an error.
		for (int off = 0, n; off < body.length; off += n)
		{
			n = in.read(body, off, body.length - off);
			if (n < 0)
			{
				throw new IOException("short multipart body");
			}
		}
		// a body without the boundary has no parts (the caller still resets the stream)
		pos = indexOf(Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		if (pos >= 0)
		{
			pos += delimiter.length - 2;
		}
	}

	/**
	 * Returns the next part (a ParamPart or a FilePart), or null when there are no more.
	 */
	public Part readNextPart() throws IOException
	{
		// "--" right after a delimiter marks the closing boundary.
		if (pos < 0 || pos + 2 > body.length || (body[pos] == '-' && body[pos + 1] == '-'))
		{
			pos = -1;
			return null;
		}
		// Skips the rest of the boundary line. When no CRLF follows, indexOf gives -1 and
		// headStart becomes 1, which is caught below.
		int headStart = indexOf(CRLF, pos) + 2;
		int headEnd = indexOf(CRLF2, headStart);
		// Content stops before the CRLF that precedes the next boundary, so that CRLF is not part
		// of the value.
		int contentEnd = headEnd < 0 ? -1 : indexOf(delimiter, headEnd + 4);
		if (headStart < 2 || contentEnd < 0)
		{
			pos = -1;
			throw new IOException("unterminated multipart part");
		}
		// Advanced before the headers are parsed, so the next call starts at the following
		// boundary.
		pos = contentEnd + delimiter.length;

		String name = null;
		String fileName = null;
		String contentType = "text/plain";
		boolean file = false;
		for (String line : new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1).split("\r\n"))
		{
			String lower = line.toLowerCase();
			if (lower.startsWith("content-disposition:"))
			{
				Matcher m = NAME.matcher(line);
				name = m.find() ? m.group(1) : null;
				m = FILENAME.matcher(line);
				file = m.find();
				// filename="" (no file chosen) still makes a FilePart, with a null file name.
				fileName = file && m.group(1).length() > 0 ? m.group(1) : null;
			}
			else if (lower.startsWith("content-type:"))
			{
				// 13 is the length of "content-type:".
				contentType = line.substring(13).trim();
			}
		}
		byte[] content = Arrays.copyOfRange(body, headEnd + 4, contentEnd);
		if (file)
		{
			return new FilePart(name, fileName, contentType, content);
		}
		return new ParamPart(name, content);
	}

	/** Returns the first position of pattern in the body at or after from, or -1. */
	private int indexOf(byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= body.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
			{
				if (body[i + j] != pattern[j])
				{
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
