package com.brinoro.task.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The parameter generators of a scenario model: named lists of values that are handed out in turn.
 */
public class DataSourceModel
{
	private Map<String, List<String>> generators = new LinkedHashMap<String, List<String>>();
	private Map<String, Integer> positions = new HashMap<String, Integer>();

	/**
	 * Adds a generator, replacing one of the same name.
	 */
	public synchronized void addGenerator(String name, List<String> values)
	{
		// The values are copied, so later changes to the caller's list leave the generator as it
		// is. Dropping the position makes a replaced generator start at its first value.
		generators.put(name, new ArrayList<String>(values));
		positions.remove(name);
	}

	/**
	 * The generators by name, in the order they were added.
	 */
	public Map<String, List<String>> getGenerators()
	{
		return generators;
	}

	/**
	 * The next value of a generator; after the last value it starts again with the first.
	 * @return The value, or null when there is no such generator or it has no values.
	 */
	public synchronized String getNextValue(String name)
	{
		List<String> values = generators.get(name);
		if (values == null || values.isEmpty())
		{
			return null;
		}
		int position = positions.getOrDefault(name, 0);
		// With three values the positions run 0, 1, 2, 0, ...
		positions.put(name, (position + 1) % values.size());
		return values.get(position);
	}

	/**
	 * Ends a run: the next run starts again with the first value of each generator.
	 */
	public synchronized void close()
	{
		// Only the positions are reset; the generators stay.
		positions.clear();
	}
}
