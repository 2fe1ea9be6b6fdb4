/* Stand-in for the IDE IT crawler library (com.ideit.web): which resources a crawl may visit. */
package com.ideit.web;

import java.net.URL;

/**
 * Tells which resources belong to a crawl, relative to its origin.
 */
public interface WebConstraint
{
	/**
	 * Returns whether resources of the protocol (e.g. "http") may be visited.
	 */
	boolean allowProtocol(String protocol);

	/**
	 * Returns whether a crawl from origin may visit url.
	 */
	boolean allowUrl(URL origin, URL url);
}
