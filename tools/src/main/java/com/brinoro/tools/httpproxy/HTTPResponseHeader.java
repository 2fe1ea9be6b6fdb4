package com.brinoro.tools.httpproxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The head of an HTTP response as the proxy reads it from the server: the status
 * line and the header lines. A head that cannot be parsed is marked malformed
 * instead of throwing.
 */
public class HTTPResponseHeader {
	private final String head;
	private String responseCode = "";
	private boolean malFormed;
	private final List<String[]> headers = new ArrayList<String[]>();

	/**
	 * Parses a raw response head (lines ended by CRLF or LF).
	 */
	public HTTPResponseHeader(String rawHead) {
		head = rawHead;
		// CRLF or LF line ends are accepted. Trailing empty strings are dropped by split, so a
		// head ending in a blank line adds no empty entries.
		String[] lines = head.split("\r?\n");
		String[] status = lines[0].trim().split("\\s+");
		// The status line must look like "HTTP/x NNN". For example, "HTTP/1.1 200 OK" yields
		// "200", while "ICY 200 OK" marks the head malformed.
		if (status.length >= 2 && status[0].startsWith("HTTP/") && status[1].matches("\\d{3}")) {
			responseCode = status[1];
		} else {
			malFormed = true;
		}
		for (int i = 1; i < lines.length; i++) {
			if (lines[i].length() == 0) {
				continue;
			}
			int colon = lines[i].indexOf(':');
			// A line without a colon, or starting with one, marks the head malformed. Parsing
			// still continues, so headers after it can still be found.
			if (colon <= 0) {
				malFormed = true;
			} else {
				// Duplicate names are kept in order, and getHeader returns the first one.
				headers.add(new String[] {lines[i].substring(0, colon).trim(), lines[i].substring(colon + 1).trim()});
			}
		}
	}

	public boolean isMalFormedHeader() {
		return malFormed;
	}

	/**
	 * Returns the status code text of the status line (e.g. "200"), or "" when malformed.
	 */
	public String getResponseCode() {
		return responseCode;
	}

	/**
	 * Returns the value of the first header with this name (any case), or null.
	 */
	public String getHeader(String name) {
		for (String[] h : headers) {
			if (h[0].equalsIgnoreCase(name)) {
				return h[1];
			}
		}
		return null;
	}

	/**
	 * Returns the Content-Length: the body length, 0 for no body, or -1 when not given (or not a number).
	 */
	public int getContentLength() {
		String len = getHeader("Content-Length");
		try {
			return len == null ? -1 : Integer.parseInt(len);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Returns the raw head.
	 */
	public String toString() {
		return head;
	}
}
