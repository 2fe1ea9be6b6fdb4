package com.brinoro.tools.gui.crawler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small local site for the crawler tests, on 127.0.0.1. The start page /index.html has a stylesheet, a script,
 * an image, links to a page (a.html), a frame set, a missing page and a javascript: URL. a.html (no-cache) links
 * back, to b.html (private) and by an image map to c.html (max-age), and has an image of its own; b.html links to
 * the missing page too. /slow.html answers after two seconds.
 */
class CrawlerTestSite
{
	/** Content type, Cache-Control (or null) and body of each page. */
	final Map<String, String[]> pages = new HashMap<>();
	private final HttpServer server;
	/**
	 * A pool, not one thread, so a request to /slow.html does not hold up the others.
	 */
	private final ExecutorService threads = Executors.newCachedThreadPool();

	CrawlerTestSite() throws IOException
	{
		// Port 0 takes any free port; url() reads the one chosen.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page("/index.html", null, "<html><head><link rel=\"stylesheet\" href=\"style.css\">"
			+ "<script src='script.js'></script></head><body><img src=img.png><a href=\"a.html\">A</a>"
			+ " <a href=\"frames.html\">F</a> <a href=missing.html>M</a> <a href=\"javascript:void(0)\">J</a>"
			+ "</body></html>");
		page("/a.html", "no-cache", "<html><a href=\"index.html\">I</a><a href=b.html>B</a><a href='b.html'>B</a>"
			+ "<map><area shape=rect coords=0,0,9,9 href=\"c.html\"></map><img src=\"a.png\">"
			+ "<link href=style.css rel=stylesheet></html>");
		page("/b.html", "private", "<html><a href=missing.html>M</a></html>");
		page("/c.html", "max-age=60", "<html>c</html>");
		page("/frames.html", null, "<html><frameset><frame src=\"left.html\"><frame src=right.html></frameset></html>");
		page("/left.html", null, "<html><img src=img.png></html>");
		page("/right.html", null, "<html>right</html>");
		// The four non-HTML bodies add up to 4096 + 1024 + 1024 + 2048 = 8192 bytes, which the
		// statistics test counts.
		pages.put("/img.png", new String[] {"image/png", null, "i".repeat(4096)});
		pages.put("/a.png", new String[] {"image/png", null, "a".repeat(1024)});
		pages.put("/style.css", new String[] {"text/css", null, "s".repeat(1024)});
		pages.put("/script.js", new String[] {"application/javascript", null, "j".repeat(2048)});
		server.createContext("/", ex ->
		{
			String path = ex.getRequestURI().getPath();
			if (path.equals("/slow.html"))
			{
				sleep(2000);
			}
			// Any other path, /missing.html included, gets "<html>none</html>", 17 characters
			// long.
			String[] page = pages.getOrDefault(path, new String[] {"text/html", null, "<html>none</html>"});
			// Only /missing.html answers 404; unknown paths still answer 200.
			send(ex, path.equals("/missing.html") ? 404 : 200, page[0], page[1], page[2]);
		});
		server.setExecutor(threads);
		server.start();
	}

	private void page(String path, String cacheControl, String html)
	{
		pages.put(path, new String[] {"text/html", cacheControl, html});
	}

	/** The URL of a path of the site. */
	String url(String path)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void stop()
	{
		server.stop(0);
		// shutdownNow interrupts a handler still sleeping for /slow.html, which then answers at
		// once.
		threads.shutdownNow();
	}

	private static void send(HttpExchange ex, int status, String type, String cacheControl, String body)
		throws IOException
	{
		// All bodies are ASCII, so the byte length equals the string length the tests compute
		// sizes from.
		byte[] bytes = body.getBytes();
		ex.getResponseHeaders().add("Content-Type", type);
		if (cacheControl != null)
		{
			ex.getResponseHeaders().add("Cache-Control", cacheControl);
		}
		ex.sendResponseHeaders(status, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// the server stops
		}
	}
}
