package com.brinoro.tools.httpproxy;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A BufferedInputStream to read lines of the http Protocol.
 */
public class HttpInputStream extends BufferedInputStream {

	/**
	 * With a null stream, BufferedInputStream acts as closed, so reads throw IOException.
	 */
	protected HttpInputStream() {
		super(null);
	}

	public HttpInputStream(InputStream in) {
		super(in);
	}

	/**
	 * Reads bytes into b until a line feed ('\n') has been read, len bytes
	 * have been read or the end of the stream is reached. The line feed is
	 * included in the result.
	 * @return the number of bytes read, 0 if len is not positive, or -1 if the
	 *         end of the stream has been reached
	 * @exception  IOException  If an I/O error occurs
	 */
	public int readLine(byte[] b, int off, int len) throws IOException {
		if (len <= 0) {
			return 0;
		}
		int count = 0, c;

		while (count<len && ((c = read()) != -1)) {
			b[off++]=(byte)c;
			count++;
			if (c == '\n') {
				break;
			}
		}
		// A last line with no newline still returns its byte count.
		return count > 0 ? count : -1;
	}

	public String readLine() throws IOException {
		// Lines over 4096 bytes come back in pieces; the newline stays, decoded with the default
		// charset.
		byte[] buf = new byte[4096];
		int len = readLine(buf, 0, buf.length);
		if ((len == -1) || (len == 0)) {
			return null;
		}
		return new String(buf, 0, len);
	}
}
