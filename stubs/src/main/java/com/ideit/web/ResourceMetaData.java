/* Stand-in for the IDE IT crawler library (com.ideit.web): meta data of a fetched resource. */
package com.ideit.web;

/**
 * The content length of a resource in bytes, -1 when unknown.
 */
public class ResourceMetaData
{
	private final int contentLength;

	ResourceMetaData(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public int getContentLength()
	{
		return contentLength;
	}
}
