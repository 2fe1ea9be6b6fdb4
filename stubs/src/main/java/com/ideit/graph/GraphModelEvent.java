/* Stand-in for the IDE IT graph library (com.ideit.graph): change of a graph model. */
package com.ideit.graph;

import java.util.EventObject;

/**
 * The objects (nodes) a change concerns, with the name of the changed attribute of each.
 */
public class GraphModelEvent extends EventObject
{
	private final Object[] objects;
	private final Object[] attrNames;

	public GraphModelEvent(Object source, Object[] objects, Object[] attrNames)
	{
		super(source);
		this.objects = objects;
		this.attrNames = attrNames;
	}

	public Object[] getObjects()
	{
		return objects;
	}

	/**
	 * Returns the attribute names, parallel to {@link #getObjects()}.
	 */
	public Object[] getAttrNames()
	{
		return attrNames;
	}
}
