/* Stand-in for the IDE IT utility library (com.ideit.util): binary data as text. */
package com.ideit.util;

/**
 * Binary data as hex text, which survives being stored as XML text.
 */
public class StringBinaryUtil
{
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Appends the bytes to buf as two hex digits each.
	 */
	public static void encode(byte[] data, StringBuffer buf)
	{
		for (byte b : data) {
			buf.append(HEX[(b >> 4) & 15]).append(HEX[b & 15]);
		}
	}

	/**
	 * Decodes hex text made by {@link #encode}; white space is skipped.
	 * @throws IllegalArgumentException on other characters or an odd number of digits
	 */
	public static byte[] decode(String text)
	{
		String hex = text.replaceAll("\\s", "");
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("odd number of hex digits");
		}
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				throw new IllegalArgumentException("not a hex digit at " + 2 * i);
			}
			data[i] = (byte) (hi << 4 | lo);
		}
		return data;
	}
}
