package com.brinoro.task.api;

import java.util.ArrayList;

/**
 * Ordered list of key/value pairs; a key may occur more than once.
 */
public class KeyValueVector implements Cloneable
{
	private ArrayList<Object[]> pairs = new ArrayList<Object[]>();

	public void addKeyValue(Object key, Object value)
	{
		pairs.add(new Object[] { key, value });
	}

	public int size()
	{
		return pairs.size();
	}

	public Object keyAt(int index)
	{
		return pairs.get(index)[0];
	}

	public Object valueAt(int index)
	{
		return pairs.get(index)[1];
	}

	/**
	 * Returns a copy whose list can be extended without changing this one.
	 */
	public Object clone()
	{
		KeyValueVector copy = new KeyValueVector();
		// Only the list is new: both copies hold the same pair arrays, which no method here
		// changes.
		copy.pairs.addAll(pairs);
		return copy;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < size(); i++)
		{
			// Pairs are joined as key=value with '&' and no escaping, e.g. "a=1&b=2".
			buf.append(i == 0 ? "" : "&").append(keyAt(i)).append('=').append(valueAt(i));
		}
		return buf.toString();
	}
}
