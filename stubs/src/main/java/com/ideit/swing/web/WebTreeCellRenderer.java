/* Stand-in for the IDE IT crawler Swing library (com.ideit.swing.web): renders resources in a tree. */
package com.ideit.swing.web;

import com.ideit.web.Resource;

import java.awt.Component;
import java.net.URL;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Shows a resource with the icon of its kind, as its URL path when it is on the host of the tree's root,
 * else as its full id.
 */
public class WebTreeCellRenderer extends DefaultTreeCellRenderer
{
	public WebTreeCellRenderer()
	{
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus)
	{
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		if (value instanceof Resource) {
			Resource r = (Resource)value;
			Object root = tree.getModel().getRoot();
			URL url = r.getUrl();
			boolean sameServer = root instanceof Resource && root != r
					&& ((Resource)root).getUrl().getAuthority().equals(url.getAuthority());
			setText(sameServer ? url.getFile() : r.getId());
			setIcon(ResourceIconFactory.getResourceIcon(r));
		}
		return this;
	}
}
