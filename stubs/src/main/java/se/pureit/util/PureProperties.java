/* Stand-in for the PureIT utility library (se.pureit): properties with typed values. */
package se.pureit.util;

import java.util.Properties;

/**
 * java.util.Properties with boolean and int values, stored as their text.
 * A missing or unreadable value gives the default.
 */
public class PureProperties extends Properties
{
	public boolean getBooleanProperty(String key, boolean def)
	{
		String value = getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	/** Stores the flag as "true"/"false" (a Boolean argument is unboxed). */
	public void putBoolean(String key, boolean value)
	{
		put(key, String.valueOf(value));
	}

	public int getIntProperty(String key, int def)
	{
		String value = getProperty(key);
		if (value == null)
		{
			return def;
		}
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return def;
		}
	}

	public void putInt(String key, int value)
	{
		put(key, String.valueOf(value));
	}
}
