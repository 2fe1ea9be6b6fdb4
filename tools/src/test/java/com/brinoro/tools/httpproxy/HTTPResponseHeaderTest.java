package com.brinoro.tools.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Parsing the server's response head, which decides how the proxy copies the body.
 */
public class HTTPResponseHeaderTest
{
	@Test
	public void garbageIsMalformed()
	{
		// Empty input, a status line without a code and a header line without a colon all count as
		// malformed.
		for (String raw : new String[] {"", "garbage\r\n\r\n", "HTTP/1.1 OK\r\n\r\n", "HTTP/1.1 200 OK\r\nno colon\r\n\r\n"}) {
			assertTrue(raw, new HTTPResponseHeader(raw).isMalFormedHeader());
		}
		// Input that is not a status line gives an empty response code, not null.
		assertEquals("", new HTTPResponseHeader("<html>").getResponseCode());
	}
}
