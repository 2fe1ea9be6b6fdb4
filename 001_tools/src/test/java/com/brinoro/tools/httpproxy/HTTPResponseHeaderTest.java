package com.brinoro.tools.httpproxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Parsing the server's response head, which decides how the proxy copies the body.
 */
public class HTTPResponseHeaderTest
{
	@Test
	public void statusHeadersAndContentLength()
	{
		String raw = "HTTP/1.1 404 Not Found\r\nContent-Type: text/html; charset=UTF-8\r\ncontent-length:  120\r\n\r\n";
		HTTPResponseHeader res = new HTTPResponseHeader(raw);
		assertFalse(res.isMalFormedHeader());
		assertEquals("404", res.getResponseCode());
		assertEquals("text/html; charset=UTF-8", res.getHeader("CONTENT-TYPE"));
		assertNull(res.getHeader("Set-Cookie"));
		assertEquals(120, res.getContentLength());
		assertEquals(raw, res.toString());

		HTTPResponseHeader empty = new HTTPResponseHeader("HTTP/1.0 204 No Content\nContent-Length: 0\n\n");
		assertEquals("204", empty.getResponseCode());
		assertEquals(0, empty.getContentLength());

		HTTPResponseHeader chunked = new HTTPResponseHeader("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n");
		assertTrue(chunked.getContentLength() < 0);
		assertEquals("chunked", chunked.getHeader("transfer-encoding"));
	}

	@Test
	public void garbageIsMalformed()
	{
		for (String raw : new String[] {"", "garbage\r\n\r\n", "HTTP/1.1 OK\r\n\r\n", "HTTP/1.1 200 OK\r\nno colon\r\n\r\n"}) {
			assertTrue(raw, new HTTPResponseHeader(raw).isMalFormedHeader());
		}
		assertEquals("", new HTTPResponseHeader("<html>").getResponseCode());
	}
}
