/*
 * Starts a ProxyServer on a free loopback port before each test and passes the test itself as the
 * ProxyInterface, so every client request the proxy reports goes into the requests list. One test
 * runs a raw socket origin that writes extra bytes after each canned response, and checks that the
 * client receives exactly the response. The other test runs an HTTPS server and fetches from it
 * through the proxy, then checks the path and parameters the proxy recorded. After each test the
 * proxy is stopped and whichever origin the test created is closed.
 */
package com.brinoro.tools.httpproxy;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ideit.security.BogusSSLContextFactory;
import com.ideit.security.BogusUtil;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import se.pureit.util.PureProperties;

/**
 * The proxy's forwarding: a response body is copied as its Content-Length or its chunks say (not up to
 * the end of the connection), and HTTPS is recorded through CONNECT.
 */
public class ProxyServerTest implements ProxyInterface
{
	/**
	 * The body "hello" is 5 bytes, which matches Content-Length: 5, so any bytes after it are not
	 * part of the response.
	 */
	private static final String FIXED = "HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello";
	/**
	 * Chunk sizes are hex: 6 covers "hello " including its trailing space, 5 covers "world", and
	 * the 0 chunk followed by an empty line ends the body.
	 */
	private static final String CHUNKED = "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n"
		+ "6\r\nhello \r\n5\r\nworld\r\n0\r\n\r\n";

	/**
	 * Filled by gotClientRequest and read by the test thread, so the list is synchronized in case
	 * the proxy reports from another thread.
	 */
	private final List<HttpRequest> requests = Collections.synchronizedList(new ArrayList<HttpRequest>());
	private final ProxyConfig config = new ProxyConfig(new PureProperties());
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private ProxyServer proxy;
	private int proxyPort;
	private ServerSocket origin;
	private HttpsServer https;

	@Before
	public void startProxy() throws IOException
	{
		// Port 0 lets the system pick a free port; the socket is closed at once so the proxy can
		// bind that number.
		try (ServerSocket free = new ServerSocket(0, 1, loopback))
		{
			proxyPort = free.getLocalPort();
		}
		proxy = new ProxyServer(this);
		assertTrue(proxy.startServer("127.0.0.1", proxyPort));
	}

	@After
	public void stop() throws IOException
	{
		proxy.stopServer();
		proxy.serverExit();
		// Each test sets at most one of origin and https, so both are checked for null.
		if (origin != null)
		{
			origin.close();
		}
		if (https != null)
		{
			https.stop(0);
		}
	}

	@Test
	public void copiesBodiesByContentLengthAndByChunks() throws Exception
	{
		// the server sends more after each response and closes: only the response may reach the client
		origin = new ServerSocket(0, 5, loopback);
		// Accepts connections one at a time until origin.close() in stop makes accept throw, which
		// ends the loop through the catch.
		Thread server = new Thread(() ->
		{
			try
			{
				while (true)
				{
					try (Socket s = origin.accept())
					{
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), ISO_8859_1));
						String requestLine = in.readLine();
						// Skips header lines up to the empty line that ends the request head; the
						// GET has no body.
						while (!in.readLine().isEmpty())
						{
							// the request's head
						}
						// "MORE" follows the response before the socket closes, so a proxy that
						// copied until end of connection would fail the equality checks.
						s.getOutputStream().write(((requestLine.contains("/chunked") ? CHUNKED : FIXED) + "MORE").getBytes(ISO_8859_1));
					}
				}
			}
			catch (IOException e)
			{
				// closed by the test
			}
		});
		server.setDaemon(true);
		server.start();

		assertEquals(FIXED, fetch("/fixed"));
		assertEquals(CHUNKED, fetch("/chunked"));
	}

	@Test
	public void recordsHttpsThroughConnect() throws Exception
	{
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(BogusSSLContextFactory.getInstance()));
		https.createContext("/", ex ->
		{
			byte[] body = ("secure " + ex.getRequestURI()).getBytes(ISO_8859_1);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		https.start();
		BogusUtil.initBogusSSL(); // the client trusts the proxy's certificate
		String site = "https://127.0.0.1:" + https.getAddress().getPort();

		URL url = new URL(site + "/secure?x=1");
		// With an HTTP proxy and an https URL, the client opens a CONNECT tunnel through the proxy
		// and sends its request inside it.
		byte[] body = url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(loopback, proxyPort)))
			.getInputStream().readAllBytes();

		assertEquals("secure /secure?x=1", new String(body, ISO_8859_1));
		// Exactly one request is recorded: the tunnelled GET, with the query split off the path
		// into its parameters.
		assertEquals(1, requests.size());
		assertEquals(site + "/secure", requests.get(0).getRequestPath());
		assertEquals("x=1", requests.get(0).getParameters().toString());
	}

	/** Sends a GET for the origin's path through the proxy and returns all it answers until it closes. */
	private String fetch(String path) throws IOException
	{
		try (Socket s = new Socket(loopback, proxyPort))
		{
			// A proxy that never closes the connection makes the read time out after 10 s instead
			// of hanging the test.
			s.setSoTimeout(10000);
			// The request line carries the absolute URL, which is how the proxy learns the
			// origin's host and port.
			s.getOutputStream().write(("GET http://127.0.0.1:" + origin.getLocalPort() + path
				+ " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n").getBytes(ISO_8859_1));
			return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
		}
	}

	public ProxyConfig getProxyConfig()
	{
		return config;
	}

	public void gotClientRequest(HttpRequest clientRequest)
	{
		requests.add(clientRequest);
	}

	/**
	 * Responses, failures, errors and traces are ignored here; only the recorded requests are
	 * checked.
	 */
	public void gotServerResponse(HttpRequest clientRequest, HTTPResponseHeader response)
	{
	}

	public void failedServerResponse(HttpRequest clientRequest)
	{
	}

	public void logError(String err)
	{
	}

	public void traceMessage(String msg)
	{
	}
}
