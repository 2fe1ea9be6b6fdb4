/* Stand-in for the IDE IT utility library (com.ideit.util): binary data as text. */
package com.ideit.util;

import java.util.HexFormat;

/**
 * Binary data as hex text, which survives being stored as XML text.
 */
public class StringBinaryUtil
{
	/**
	 * Appends the bytes to buf as two hex digits each.
	 */
	public static void encode(byte[] data, StringBuffer buf)
	{
		buf.append(HexFormat.of().formatHex(data));
	}

	/**
	 * Decodes hex text made by {@link #encode}.
	 * @throws IllegalArgumentException on an odd number of digits or a character that is not one
	 */
	public static byte[] decode(String text)
	{
		return HexFormat.of().parseHex(text);
	}
}
