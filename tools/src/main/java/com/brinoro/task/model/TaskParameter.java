package com.brinoro.task.model;

import com.brinoro.task.api.KeyValueVector;

/**
 * Named task parameter. Values are String, Integer, StringBuffer (text) or KeyValueVector.
 */
public class TaskParameter
{
	private String name;
	private Object value;

	public TaskParameter(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}

	public String getName()
	{
		return name;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	/**
	 * Copy whose mutable value (StringBuffer, KeyValueVector) is copied too.
	 */
	public TaskParameter copy()
	{
		// String and Integer values cannot change and are shared; any other value type is shared
		// as it is.
		Object v = value;
		if (v instanceof StringBuffer)
		{
			v = new StringBuffer((StringBuffer) v);
		}
		else if (v instanceof KeyValueVector)
		{
			v = ((KeyValueVector) v).clone();
		}
		return new TaskParameter(name, v);
	}
}
