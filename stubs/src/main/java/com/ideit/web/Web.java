/* Stand-in for the IDE IT crawler library (com.ideit.web): the graph of crawled resources. */
package com.ideit.web;

import com.ideit.graph.GraphModelEvent;
import com.ideit.graph.GraphModelListener;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The resources found from an origin, one per id, linked by their references.
 * The web is its own lock: it is changed, and its listeners and trees are told, with the web locked;
 * iterate inside synchronized (web). Listeners must not wait for other threads.
 */
public class Web
{
	private final Map<String, Resource> resources = new LinkedHashMap<>();
	private final List<GraphModelListener> listeners = new CopyOnWriteArrayList<>();
	private final List<WebTree> trees = new ArrayList<>();
	private Resource origin;

	Web()
	{
	}

	public void addGraphModelListener(GraphModelListener l)
	{
		listeners.add(l);
	}

	/**
	 * Returns an iterator over the resources, in the order they were found.
	 */
	public Iterator<Resource> iterator()
	{
		return resources.values().iterator();
	}

	synchronized Resource getOrigin()
	{
		return origin;
	}

	/**
	 * Empties the web and starts it anew from origin.
	 */
	synchronized void setOrigin(Resource origin)
	{
		resources.clear();
		this.origin = origin;
		if (origin != null) {
			resources.put(origin.getId(), origin);
		}
		GraphModelEvent e = new GraphModelEvent(this, new Object[] {origin}, new Object[] {null});
		for (GraphModelListener l : listeners) {
			l.graphOriginReplaced(e);
		}
	}

	/**
	 * Returns the resource of url, added as not visited when the web has none yet.
	 */
	synchronized Resource getResource(URL url)
	{
		return resources.computeIfAbsent(Resource.idOf(url), id -> new Resource(url));
	}

	/**
	 * Adds a reference to both of its ends and grows the trees.
	 */
	synchronized void addReference(Reference ref)
	{
		ref.getOriginResource().addArc(ref);
		ref.getTarget().addArc(ref);
		for (WebTree tree : trees) {
			tree.referenceAdded(ref);
		}
	}

	/**
	 * Tells the listeners that the meta data of a resource changed.
	 */
	synchronized void fireMetaDataChanged(Resource r)
	{
		GraphModelEvent e = new GraphModelEvent(this, new Object[] {r}, new Object[] {"RESOURCE META DATA"});
		for (GraphModelListener l : listeners) {
			l.graphNodesChanged(e);
		}
	}

	synchronized void addTree(WebTree tree)
	{
		trees.add(tree);
	}

	synchronized void removeTree(WebTree tree)
	{
		trees.remove(tree);
	}
}
