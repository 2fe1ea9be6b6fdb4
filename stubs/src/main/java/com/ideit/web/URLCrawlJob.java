/* Stand-in for the IDE IT crawler library (com.ideit.web): a crawl to install. */
package com.ideit.web;

/**
 * A crawl from an origin resource to a depth in link steps (at least 1).
 */
public class URLCrawlJob
{
	private final Resource origin;
	private final short depth;

	public URLCrawlJob(Resource origin, short depth)
	{
		this.origin = origin;
		this.depth = depth;
	}

	Resource getOrigin()
	{
		return origin;
	}

	short getDepth()
	{
		return depth;
	}
}
