package com.brinoro.tools.gui.recorder;

import com.brinoro.task.model.TaskNode;
import com.brinoro.task.model.TaskSequenceDistributorNode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders the recorder's task space: scenarios (recorded HTTP sessions) in bold, sequences as folders,
 * tasks as leaves, tasks whose class could not be loaded in red.
 */
public class RecorderScenarioTreeRenderer extends DefaultTreeCellRenderer {
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
		boolean expanded, boolean leaf, int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		// The font is reset on every call because the renderer component is reused for every row.
		// Only sequence distributor nodes are drawn bold.
		setFont(tree.getFont().deriveFont(value instanceof TaskSequenceDistributorNode ? Font.BOLD : Font.PLAIN));
		if (value instanceof TaskNode) {
			setIcon(getLeafIcon());
			// The red foreground is set after super has set this row's colour, so it does not
			// carry over to the next row.
			if (!((TaskNode) value).isVerified()) {
				setForeground(Color.RED);
			}
		} else {
			// Every node that is not a task gets a folder icon, even when it has no children.
			setIcon(expanded ? getOpenIcon() : getClosedIcon());
		}
		return this;
	}
}
