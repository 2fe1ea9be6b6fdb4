/* Stand-in for the IDE IT crawler Swing library (com.ideit.swing.web): renders resources in a tree. */
package com.ideit.swing.web;

import com.ideit.web.Resource;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a resource as its id, with the icon of its kind.
 */
public class WebTreeCellRenderer extends DefaultTreeCellRenderer
{
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof Resource) {
			setIcon(ResourceIconFactory.getResourceIcon((Resource)value));
		}
		return this;
	}
}
