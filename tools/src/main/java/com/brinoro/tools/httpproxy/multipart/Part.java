package com.brinoro.tools.httpproxy.multipart;

/**
 * One part of a <tt>multipart/form-data</tt> body, named by its form field.
 */
public abstract class Part
{
	private final String name;

	Part(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the name of the form field.
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * ParamPart overrides isParam and FilePart overrides isFile. The base answers false to both.
	 */
	public boolean isParam()
	{
		return false;
	}

	public boolean isFile()
	{
		return false;
	}
}
