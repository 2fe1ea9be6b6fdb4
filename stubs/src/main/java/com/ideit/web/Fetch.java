/* Stand-in for the IDE IT crawler library (com.ideit.web): one HTTP fetch of a resource. */
package com.ideit.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a resource with a GET (through the proxy named by the system properties proxyHost and proxyPort,
 * if set), without following redirects, and finds the references of an HTML page: the Location of a redirect
 * is a plain link.
 */
class Fetch
{
	private static final int TIMEOUT = 30000;
	private static final Pattern TAG = Pattern.compile("<(a|area|frame|iframe|img|script|link)\\s([^>]*)>",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile(
			"([a-zA-Z-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+))");

	/** A reference found in the resource: its type and target. */
	static class Link
	{
		final int type;
		final URL url;

		Link(int type, URL url)
		{
			this.type = type;
			this.url = url;
		}
	}

	boolean failed;
	int responseCode = -1;
	int contentLength = -1;
	String mimeType = "";
	byte cacheable;
	final List<Link> links = new ArrayList<>();

	Fetch(URL url)
	{
		try {
			HttpURLConnection conn = openConnection(url);
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.connect(); // a port out of range fails here as itself, later wrapped in a RuntimeException
			responseCode = conn.getResponseCode();
			failed = responseCode < 0 || responseCode >= 400;
			contentLength = conn.getContentLength();
			String type = conn.getContentType();
			mimeType = type == null ? "" : type.replaceFirst(";.*", "").trim().toLowerCase(Locale.ROOT);
			cacheable = cacheable(conn);
			String location = conn.getHeaderField("Location");
			if (responseCode / 100 == 3 && location != null) {
				addLink(0, url, location);
			}
			boolean html = !failed && mimeType.equals("text/html");
			long length = 0;
			try (InputStream in = failed ? conn.getErrorStream() : conn.getInputStream()) {
				if (html) {
					byte[] body = in.readAllBytes();
					length = body.length;
					findLinks(url, new String(body, StandardCharsets.UTF_8));
				} else if (in != null) {
					length = in.transferTo(OutputStream.nullOutputStream()); // only counted: it may be large
				}
			}
			if (contentLength < 0) {
				contentLength = (int)length;
			}
		} catch (IOException | IllegalArgumentException e) {
			failed = true;
		}
	}

	/**
	 * Opens the connection of an http URL (the only protocol the crawler's constraint allows).
	 */
	private static HttpURLConnection openConnection(URL url) throws IOException
	{
		String host = System.getProperty("proxyHost");
		if (host == null || host.isEmpty()) {
			return (HttpURLConnection)url.openConnection();
		}
		int port = Integer.getInteger("proxyPort", 80);
		return (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port)));
	}

	/**
	 * Returns 1 (no), 2 (private), 3 (yes) or 0 (unknown) from Cache-Control, Pragma and Expires.
	 */
	private static byte cacheable(HttpURLConnection conn)
	{
		String cc = String.valueOf(conn.getHeaderField("Cache-Control")).toLowerCase(Locale.ROOT);
		String pragma = String.valueOf(conn.getHeaderField("Pragma")).toLowerCase(Locale.ROOT);
		if (cc.contains("no-cache") || cc.contains("no-store")) {
			return 1;
		} else if (cc.contains("private")) {
			return 2;
		} else if (cc.contains("public") || cc.contains("max-age")) {
			return 3;
		} else if (pragma.contains("no-cache")) {
			return 1;
		} else if (conn.getHeaderField("Expires") != null) {
			return 3;
		}
		return 0;
	}

	/**
	 * Adds the references of the tags a, area, frame, iframe, img, script and stylesheet link.
	 */
	private void findLinks(URL base, String html)
	{
		Matcher tag = TAG.matcher(html);
		while (tag.find()) {
			Map<String, String> attrs = new HashMap<>();
			Matcher attr = ATTR.matcher(tag.group(2));
			while (attr.find()) {
				String value = attr.group(2) != null ? attr.group(2)
						: attr.group(3) != null ? attr.group(3) : attr.group(4);
				attrs.put(attr.group(1).toLowerCase(Locale.ROOT), value);
			}
			switch (tag.group(1).toLowerCase(Locale.ROOT)) {
				case "a": addLink(0, base, attrs.get("href")); break;
				case "area": addLink(1, base, attrs.get("href")); break;
				case "frame": case "iframe": addLink(2, base, attrs.get("src")); break;
				case "img": case "script": addLink(3, base, attrs.get("src")); break;
				default:
					if (String.valueOf(attrs.get("rel")).toLowerCase(Locale.ROOT).contains("stylesheet")) {
						addLink(3, base, attrs.get("href"));
					}
			}
		}
	}

	private void addLink(int type, URL base, String ref)
	{
		if (ref == null) {
			return;
		}
		try {
			links.add(new Link(type, new URL(base, ref.trim().replace("&amp;", "&"))));
		} catch (MalformedURLException e) {
			// not a URL (javascript: and the like): no reference
		}
	}
}
