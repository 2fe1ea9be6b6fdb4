/* Stand-in for the IDE IT crawler library (com.ideit.web): constraint by protocol and host. */
package com.ideit.web;

import java.net.URL;
import java.util.Arrays;

/**
 * Allows the listed protocols and, by the maximum order, the hosts:
 * 1 the origin's domain (the last two labels of its host), 2 the origin's host and port, 3 any host.
 */
public class PlainWebConstraint implements WebConstraint
{
	private final byte maxOrder;
	private final String[] protocols;

	public PlainWebConstraint(byte maxOrder, String[] protocols)
	{
		this.maxOrder = maxOrder;
		this.protocols = protocols;
	}

	public boolean allowProtocol(String protocol)
	{
		return Arrays.asList(protocols).contains(protocol.toLowerCase());
	}

	public boolean allowUrl(URL origin, URL url)
	{
		if (!allowProtocol(url.getProtocol())) {
			return false;
		}
		String host = url.getHost().toLowerCase();
		String originHost = origin.getHost().toLowerCase();
		switch (maxOrder) {
			case 1:
				return domain(host).equals(domain(originHost));
			case 3:
				return true;
			default:
				return host.equals(originHost) && port(url) == port(origin);
		}
	}

	/**
	 * Returns the last two labels of a host name; an IP address is its own domain.
	 */
	private static String domain(String host)
	{
		if (host.matches("[0-9.]+") || host.indexOf(':') >= 0) {
			return host;
		}
		int dot = host.lastIndexOf('.');
		dot = dot < 0 ? -1 : host.lastIndexOf('.', dot - 1);
		return host.substring(dot + 1);
	}

	private static int port(URL url)
	{
		return url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
	}
}
