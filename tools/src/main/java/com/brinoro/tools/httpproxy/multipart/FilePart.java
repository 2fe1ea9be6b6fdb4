package com.brinoro.tools.httpproxy.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A file input part: the file name the browser sent, its content type and content.
 */
public class FilePart extends Part
{
	private final String fileName;
	private final String contentType;
	private final byte[] content;

	FilePart(String name, String fileName, String contentType, byte[] content)
	{
		super(name);
		this.fileName = fileName;
		this.contentType = contentType;
		// The array is kept as passed, without a copy.
		this.content = content;
	}

	public boolean isFile()
	{
		return true;
	}

	/**
	 * Returns the file name as the browser sent it (a name or a full path), or null when no file was chosen.
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Returns the content type of the file, "text/plain" when the part named none.
	 */
	public String getContentType()
	{
		return contentType;
	}

	public InputStream getInputStream()
	{
		// Each call gives a new stream from the first byte, so the content can be read more than
		// once.
		return new ByteArrayInputStream(content);
	}
}
