package com.brinoro.tools.httpproxy.multipart;

import java.nio.charset.StandardCharsets;

/**
 * A form parameter part. Its value is decoded byte for byte (ISO-8859-1), as
 * the proxy decodes url-encoded parameters.
 */
public class ParamPart extends Part
{
	private final byte[] value;

	ParamPart(String name, byte[] value)
	{
		super(name);
		this.value = value;
	}

	public boolean isParam()
	{
		return true;
	}

	public String getStringValue()
	{
		// One char per byte, so any byte sequence decodes without loss. UTF-8 text shows each
		// multibyte character as several chars.
		return new String(value, StandardCharsets.ISO_8859_1);
	}
}
