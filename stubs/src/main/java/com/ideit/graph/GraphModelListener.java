/* Stand-in for the IDE IT graph library (com.ideit.graph): listener of a graph model. */
package com.ideit.graph;

/**
 * Told of changes of a graph model (a web of resources). The calls may come from any thread.
 */
public interface GraphModelListener
{
	/**
	 * Attributes of nodes changed: {@link GraphModelEvent#getAttrNames()} names, for each node, the attribute.
	 */
	void graphNodesChanged(GraphModelEvent e);

	/**
	 * The graph was emptied and has a new origin (the event's object).
	 */
	void graphOriginReplaced(GraphModelEvent e);
}
