/* Stand-in for the IDE IT crawler library (com.ideit.web): live spanning tree of a web. */
package com.ideit.web;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The resources of a web first reached from an origin through plain references (types 0-2),
 * within a constraint and a depth in link steps, as a tree model whose nodes are the resources.
 * The tree grows while the web does: treeNodesInserted is sent from the thread that changed the web.
 */
public class WebTree implements TreeModel
{
	private final Web web;
	private final Resource root;
	private final WebConstraint constraint;
	private final int maxDepth;
	private final Map<Resource, List<Resource>> children = new HashMap<>();
	private final Map<Resource, Resource> parents = new HashMap<>();
	private final Map<Resource, Integer> depths = new HashMap<>();
	private final List<TreeModelListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Builds the tree of the web's present state (the web is locked); a null root gives an empty tree.
	 * @param depth the maximum depth, less than 1 for none.
	 */
	WebTree(Web web, Resource root, WebConstraint constraint, short depth)
	{
		this.web = web;
		this.root = root;
		this.constraint = constraint;
		this.maxDepth = depth < 1 ? Integer.MAX_VALUE : depth;
		if (root != null) {
			children.put(root, new ArrayList<>());
			depths.put(root, 0);
			grow(root);
		}
	}

	/**
	 * Adds the target of a new reference when it is reached through it for the first time.
	 */
	void referenceAdded(Reference ref)
	{
		if (attach(ref)) {
			grow(ref.getTarget());
		}
	}

	/**
	 * Adds, breadth first, the resources first reached from start through references the web already has.
	 */
	private void grow(Resource start)
	{
		Queue<Resource> queue = new ArrayDeque<>();
		queue.add(start);
		while (!queue.isEmpty()) {
			Resource r = queue.remove();
			for (int i : r.getOutArcIndices()) {
				Reference ref = r.getArc(i);
				if (attach(ref)) {
					queue.add(ref.getTarget());
				}
			}
		}
	}

	/**
	 * Adds the target of ref as the last child of its origin if it belongs in the tree and is not in it yet.
	 */
	private boolean attach(Reference ref)
	{
		Resource parent = ref.getOriginResource();
		Resource child = ref.getTarget();
		Integer depth = depths.get(parent);
		if (ref.getType() > 2 || depth == null || depth >= maxDepth || depths.containsKey(child)
				|| !constraint.allowUrl(root.getUrl(), child.getUrl())) {
			return false;
		}
		List<Resource> siblings = children.get(parent);
		siblings.add(child);
		children.put(child, new ArrayList<>());
		parents.put(child, parent);
		depths.put(child, depth + 1);
		TreeModelEvent e = new TreeModelEvent(this, pathTo(parent), new int[] {siblings.size() - 1},
				new Object[] {child});
		for (TreeModelListener l : listeners) {
			l.treeNodesInserted(e);
		}
		return true;
	}

	private Object[] pathTo(Resource node)
	{
		List<Object> path = new ArrayList<>();
		for (Resource r = node; r != null; r = parents.get(r)) {
			path.add(r);
		}
		Collections.reverse(path);
		return path.toArray();
	}

	public Object getRoot()
	{
		return root;
	}

	public Object getChild(Object parent, int index)
	{
		synchronized (web) {
			return children.get(parent).get(index);
		}
	}

	public int getChildCount(Object parent)
	{
		synchronized (web) {
			List<Resource> list = children.get(parent);
			return list == null ? 0 : list.size();
		}
	}

	public boolean isLeaf(Object node)
	{
		return getChildCount(node) == 0;
	}

	/**
	 * Does nothing: the nodes are not edited.
	 */
	public void valueForPathChanged(TreePath path, Object newValue)
	{
	}

	public int getIndexOfChild(Object parent, Object child)
	{
		synchronized (web) {
			List<Resource> list = children.get(parent);
			return list == null ? -1 : list.indexOf(child);
		}
	}

	public void addTreeModelListener(TreeModelListener l)
	{
		listeners.add(l);
	}

	public void removeTreeModelListener(TreeModelListener l)
	{
		listeners.remove(l);
	}
}
