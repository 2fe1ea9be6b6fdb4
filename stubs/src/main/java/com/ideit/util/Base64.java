/* Stand-in for the IDE IT utility library (com.ideit.util): Base64 through java.util.Base64. */
package com.ideit.util;

/**
 * Base64 encoding of binary data (one line, no breaks); decoding ignores line breaks.
 */
public class Base64
{
	public static byte[] encode(byte[] data)
	{
		return java.util.Base64.getEncoder().encode(data);
	}

	public static byte[] decode(byte[] data)
	{
		return java.util.Base64.getMimeDecoder().decode(data);
	}
}
