/*
 * Feeds raw request bytes, built in ISO-8859-1, through HttpInputStream into HttpRequest and
 * checks how it parses the request line, query string, form body, multipart body and Content-Type
 * charset. Each request is wrapped in a Connection that throws when read past its end, so a parser
 * that wants more bytes than the request holds fails instead of hanging. The read helpers take the
 * request line off the stream first, and post adds a Content-Length taken from the body. Whatever
 * HttpRequest writes back to the client lands in toClient.
 */
package com.brinoro.tools.httpproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brinoro.task.api.KeyValueVector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import org.junit.Test;

/**
 * How the proxy reads a browser's request, the rules the recorder's tasks rest on.
 */
public class HttpRequestTest
{
	/** A client connection: reading past what the client sent would block, here it fails. */
	private static class Connection extends ByteArrayInputStream
	{
		Connection(byte[] data)
		{
			super(data);
		}

		public synchronized int read(byte[] b, int off, int len)
		{
			// With no bytes left, a real socket would block waiting for more, so throwing turns
			// that hang into a test failure.
			if (available() == 0) {
				throw new IllegalStateException("read past the request");
			}
			return super.read(b, off, len);
		}
	}

	/**
	 * Collects what HttpRequest writes back to the client, such as the 400 response checked when
	 * Host is missing.
	 */
	private ByteArrayOutputStream toClient = new ByteArrayOutputStream();

	/** Reads a request as ProxyConnection does. */
	private HttpRequest read(byte[] raw, String absoluteUriPart, boolean keepQueryParams) throws Exception
	{
		HttpInputStream in = new HttpInputStream(new Connection(raw));
		// The request line is read here and passed in separately, so the constructor continues the
		// stream at the headers.
		return new HttpRequest(in, toClient, in.readLine(), absoluteUriPart, keepQueryParams);
	}

	private HttpRequest read(String raw) throws Exception
	{
		return read(raw.getBytes(StandardCharsets.ISO_8859_1), null, true);
	}

	private HttpRequest post(String path, String contentType, byte[] body, boolean keepQueryParams) throws Exception
	{
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		// Content-Length is the body's byte count; for the form body
		// "item=tea&item=milk&note=hot+%26+sweet" that is 37.
		raw.write(("POST " + path + " HTTP/1.1\r\nHost: h\r\nContent-Type: " + contentType
			+ "\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		raw.write(body);
		return read(raw.toByteArray(), null, keepQueryParams);
	}

	private static void assertPairs(KeyValueVector kv, String... pairs)
	{
		// The size is checked before the pairs, with the whole vector as message; eight strings
		// mean four pairs, and pair i sits at index i / 2.
		assertEquals(kv.toString(), pairs.length / 2, kv.size());
		for (int i = 0; i < pairs.length; i += 2) {
			assertEquals(pairs[i], kv.keyAt(i / 2));
			assertEquals(pairs[i + 1], kv.valueAt(i / 2));
		}
	}

	@Test
	public void requestLineForms() throws Exception
	{
		HttpRequest proxied = read("GET http://shop.example:8080/cart/view?id=7 HTTP/1.1\r\nHost: shop.example:8080\r\n\r\n");
		assertEquals("GET", proxied.getRequestMethod());
		assertEquals("HTTP/1.1", proxied.getRequestProtocol());
		assertEquals("http://shop.example:8080/cart/view?id=7", proxied.getRequestURI());
		assertEquals("/cart/view?id=7", proxied.getRequestURIPath());
		// For an absolute URI the path drops only the query and keeps scheme, host and port.
		assertEquals("http://shop.example:8080/cart/view", proxied.getRequestPath());

		HttpRequest plain = read("GET /index.html HTTP/1.0\r\n\r\n");
		assertEquals("/index.html", plain.getRequestURI());
		assertEquals("/index.html", plain.getRequestPath());
		assertEquals(0, plain.getParameters().size());

		HttpRequest https = read("GET /login?next=%2Fhome HTTP/1.1\r\nHost: bank.example\r\n\r\n"
			.getBytes(StandardCharsets.ISO_8859_1), "https://bank.example", true);
		assertEquals("https://bank.example/login?next=%2Fhome", https.getRequestURI());
		assertEquals("https://bank.example/login", https.getRequestPath());
		assertPairs(https.getParameters(), "next", "/home");
	}

	@Test
	public void http11WithoutHostIsRejected() throws Exception
	{
		try {
			// HTTP/1.1 without a Host header must throw, and a 400 status must already have been
			// written to the client.
			read("GET /a HTTP/1.1\r\nAccept: */*\r\n\r\n");
			fail("no Host header accepted");
		} catch (Exception e) {
			assertTrue(toClient.toString("ISO-8859-1").startsWith("HTTP/1.1 400 "));
		}
	}

	@Test
	public void queryParametersAreDecodedInOrderWithDuplicates() throws Exception
	{
		HttpRequest req = read("GET /search?q=red+shoes&size=42&q=50%25+off&flag HTTP/1.0\r\n\r\n");
		assertEquals("/search", req.getRequestPath());
		// A plus becomes a space and %25 becomes "%"; a key without "=" gets an empty value, and
		// duplicate keys keep their order.
		assertPairs(req.getParameters(), "q", "red shoes", "size", "42", "q", "50% off", "flag", "");

		// A bad escape such as %zz leaves no parameters at all, not a partial one.
		assertEquals(0, read("GET /s?q=%zz HTTP/1.0\r\n\r\n").getParameters().size());
	}

	@Test
	public void formPostParameters() throws Exception
	{
		byte[] body = "item=tea&item=milk&note=hot+%26+sweet".getBytes(StandardCharsets.ISO_8859_1);
		String form = "application/x-www-form-urlencoded";

		// Keeping the query leaves it in the path, and only the body's pairs become parameters.
		HttpRequest kept = post("/order?step=2", form, body, true);
		assertEquals("/order?step=2", kept.getRequestPath());
		assertPairs(kept.getParameters(), "item", "tea", "item", "milk", "note", "hot & sweet");
		assertArrayEquals(body, kept.getPostedBody());

		// Without keeping it, the query's pairs come first, then the body's, and the path loses
		// its query.
		HttpRequest merged = post("/order?step=2", form, body, false);
		assertEquals("/order", merged.getRequestPath());
		assertPairs(merged.getParameters(), "step", "2", "item", "tea", "item", "milk", "note", "hot & sweet");

		// A body that is not form-encoded gives no parameters and no multipart request, but stays
		// available as raw bytes.
		HttpRequest xml = post("/ws", "text/xml", body, true);
		assertEquals(0, xml.getParameters().size());
		assertArrayEquals(body, xml.getPostedBody());
		assertNull(xml.getMultipartRequest());
	}

	@Test
	public void multipartParametersAndFile() throws Exception
	{
		// The file holds a CRLF followed by "--Xy", a prefix of the boundary, so only the full
		// delimiter may end the part.
		byte[] pdf = {'%', 'P', 'D', 'F', 0, (byte) 0xff, '\r', '\n', '-', '-', 'X', 'y'};
		String b = "--XyZ\r\nContent-Disposition: form-data; name=";
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write((b + "\"title\"\r\n\r\nQ1 report\r\n"
			+ b + "\"empty\"; filename=\"\"\r\nContent-Type: application/octet-stream\r\n\r\n\r\n"
			+ b + "\"upload\"; filename=\"report.pdf\"\r\nContent-Type: application/pdf\r\n\r\n")
			.getBytes(StandardCharsets.ISO_8859_1));
		body.write(pdf);
		body.write(("\r\n" + b + "\"tag\"\r\n\r\na\r\n" + b + "\"tag\"\r\n\r\n\r\n--XyZ--\r\n")
			.getBytes(StandardCharsets.ISO_8859_1));

		HttpRequest req = post("/upload", "multipart/form-data; boundary=XyZ", body.toByteArray(), true);
		MultipartRequest multi = req.getMultipartRequest();
		// The part with an empty filename shows up neither among the parameters nor among the file
		// names.
		assertPairs(multi.getParameters(), "title", "Q1 report", "tag", "a", "tag", "");
		assertEquals(Collections.singletonList("upload"), Collections.list(multi.getFileNames()));
		assertEquals("report.pdf", multi.getFilesystemName("upload"));
		assertEquals("application/pdf", multi.getContentType("upload"));
		// A binary file's content comes back Base64-encoded, while the text/plain file below comes
		// back as its own bytes.
		assertArrayEquals(pdf, Base64.getDecoder().decode(multi.getContent("upload")));
		// the body is still there for the server
		assertArrayEquals(body.toByteArray(), req.getPostedBody());
		// Multipart fields stay in the multipart request and are not added to the request's own
		// parameters.
		assertEquals(0, req.getParameters().size());

		byte[] text = ("--XyZ\r\nContent-Disposition: form-data; name=\"notes\"; filename=\"C:\\docs\\n.txt\"\r\n"
			+ "Content-Type: text/plain\r\n\r\nline1\r\nline2\r\n--XyZ--\r\n").getBytes(StandardCharsets.ISO_8859_1);
		// A quoted boundary is accepted, and a filename with backslashes is kept exactly as sent.
		MultipartRequest textMulti = post("/upload", "multipart/form-data; boundary=\"XyZ\"", text, true).getMultipartRequest();
		assertEquals("C:\\docs\\n.txt", textMulti.getFilesystemName("notes"));
		assertEquals("line1\r\nline2", new String(textMulti.getContent("notes"), StandardCharsets.ISO_8859_1));

		// a body cut off in its second part keeps the first part once
		byte[] cut = ("--XyZ\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
			+ "--XyZ\r\nContent-Disposition: form-data; name=\"b\"\r\n\r\n2").getBytes(StandardCharsets.ISO_8859_1);
		// The second part has no closing boundary, so it is dropped and the first part appears
		// once.
		assertPairs(post("/upload", "multipart/form-data; boundary=XyZ", cut, true).getMultipartRequest().getParameters(),
			"a", "1");
	}

	@Test(timeout = 10000)
	public void quotedCharsetMayHoldAnEscapedQuote() throws Exception
	{
		// The timeout turns a parser stuck on the escaped quote into a failure; the charset keeps
		// the backslash and quote as written.
		HttpRequest req = post("/ws", "text/xml; charset=\"a\\\"b\"", new byte[] { 'x' }, true);
		assertEquals("a\\\"b", req.getCharacterEncoding());
	}
}
