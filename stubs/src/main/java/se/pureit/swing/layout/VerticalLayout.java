/* Stand-in for the PureIT Swing library (se.pureit): a layout that stacks components. */
package se.pureit.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the visible components from top to bottom, each at its preferred height and as wide as the
 * container (less a margin at each side).
 */
public class VerticalLayout implements LayoutManager
{
	private final int vgap;
	private final int hgap;

	/**
	 * @param vgap pixels between two components
	 * @param hgap pixels kept free at the left and right
	 */
	public VerticalLayout(int vgap, int hgap)
	{
		this.vgap = vgap;
		this.hgap = hgap;
	}

	@Override
	public void addLayoutComponent(String name, Component comp)
	{
	}

	@Override
	public void removeLayoutComponent(Component comp)
	{
	}

	@Override
	public Dimension preferredLayoutSize(Container parent)
	{
		int width = 0;
		int height = 0;
		int shown = 0;
		for (Component c : parent.getComponents())
		{
			if (c.isVisible())
			{
				Dimension d = c.getPreferredSize();
				width = Math.max(width, d.width);
				height += d.height;
				shown++;
			}
		}
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right + width + 2 * hgap, in.top + in.bottom + height + vgap * Math.max(0, shown - 1));
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		Insets in = parent.getInsets();
		int width = parent.getWidth() - in.left - in.right - 2 * hgap;
		int y = in.top;
		for (Component c : parent.getComponents())
		{
			if (c.isVisible())
			{
				int height = c.getPreferredSize().height;
				c.setBounds(in.left + hgap, y, width, height);
				y += height + vgap;
			}
		}
	}
}
