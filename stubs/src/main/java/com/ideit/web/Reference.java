/* Stand-in for the IDE IT crawler library (com.ideit.web): a link between two resources. */
package com.ideit.web;

/**
 * A reference from the page that holds it to its target. Types: 0 link (a), 1 image map link (area),
 * 2 composite (frame, iframe), 3 inlined (img, script, stylesheet link).
 */
public class Reference
{
	private final int type;
	private final Resource origin;
	private final Resource target;

	Reference(int type, Resource origin, Resource target)
	{
		this.type = type;
		this.origin = origin;
		this.target = target;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Returns the page that holds the reference.
	 */
	public Resource getOriginResource()
	{
		return origin;
	}

	Resource getTarget()
	{
		return target;
	}
}
