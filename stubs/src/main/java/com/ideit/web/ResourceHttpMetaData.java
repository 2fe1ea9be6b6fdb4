/* Stand-in for the IDE IT crawler library (com.ideit.web): HTTP meta data of a fetched resource. */
package com.ideit.web;

/**
 * The HTTP response code (-1 unknown) and cacheability of a resource:
 * 0 unknown, 1 not cacheable, 2 private, 3 cacheable.
 */
public class ResourceHttpMetaData
{
	private final int responseCode;
	private final byte cacheable;

	ResourceHttpMetaData(int responseCode, byte cacheable)
	{
		this.responseCode = responseCode;
		this.cacheable = cacheable;
	}

	public int getHttpResponseCode()
	{
		return responseCode;
	}

	public byte getCacheable()
	{
		return cacheable;
	}
}
