/* Stand-in for the IDE IT crawler library (com.ideit.web): settings of a crawl. */
package com.ideit.web;

import java.util.Properties;

/**
 * The constraint of a crawl. The properties name what to store; meta data is always kept.
 */
public class URLCrawlConfig
{
	private final WebConstraint constraint;

	public URLCrawlConfig(WebConstraint constraint, Properties props)
	{
		this.constraint = constraint;
	}

	WebConstraint getConstraint()
	{
		return constraint;
	}
}
