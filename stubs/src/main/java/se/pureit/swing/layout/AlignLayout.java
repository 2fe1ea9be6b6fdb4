/* Stand-in for the PureIT Swing library (se.pureit): a form layout. */
package se.pureit.swing.layout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays the components out in rows of a fixed number of columns, filled row by row (for a form:
 * 2 columns, label and field pairs). Each column is as wide as its widest component and every
 * component fills its column, so a label's own alignment places its text; the last column takes
 * the width left over. Each row is as tall as its tallest component.
 */
public class AlignLayout implements LayoutManager
{
	private final int columns;
	private final int hgap;
	private final int vgap;

	/** Label and field pairs, 4 pixels apart. */
	public AlignLayout()
	{
		this(-1, 2, 4, 4);
	}

	/**
	 * @param rows -1: as many rows as the components fill (the column count decides)
	 * @param columns components per row
	 * @param hgap pixels between columns
	 * @param vgap pixels between rows
	 */
	public AlignLayout(int rows, int columns, int hgap, int vgap)
	{
		this.columns = columns;
		this.hgap = hgap;
		this.vgap = vgap;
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
		int[] widths = new int[columns];
		int[] heights = measure(parent, widths);
		Insets in = parent.getInsets();
		return new Dimension(in.left + in.right + sum(widths, hgap), in.top + in.bottom + sum(heights, vgap));
	}

	@Override
	public Dimension minimumLayoutSize(Container parent)
	{
		return preferredLayoutSize(parent);
	}

	@Override
	public void layoutContainer(Container parent)
	{
		int[] widths = new int[columns];
		int[] heights = measure(parent, widths);
		Insets in = parent.getInsets();
		int last = columns - 1;
		widths[last] = Math.max(0, widths[last] + parent.getWidth() - in.left - in.right - sum(widths, hgap));
		int y = in.top;
		for (int row = 0; row < heights.length; row++)
		{
			int x = in.left;
			for (int col = 0; col < columns && row * columns + col < parent.getComponentCount(); col++)
			{
				parent.getComponent(row * columns + col).setBounds(x, y, widths[col], heights[row]);
				x += widths[col] + hgap;
			}
			y += heights[row] + vgap;
		}
	}

	/** Fills widths with each column's widest preferred width and returns each row's tallest preferred height. */
	private int[] measure(Container parent, int[] widths)
	{
		int n = parent.getComponentCount();
		int[] heights = new int[(n + columns - 1) / columns];
		for (int i = 0; i < n; i++)
		{
			Dimension d = parent.getComponent(i).getPreferredSize();
			widths[i % columns] = Math.max(widths[i % columns], d.width);
			heights[i / columns] = Math.max(heights[i / columns], d.height);
		}
		return heights;
	}

	/** The sum of the sizes with a gap between each two. */
	private static int sum(int[] sizes, int gap)
	{
		int total = 0;
		for (int size : sizes)
		{
			total += size;
		}
		return sizes.length == 0 ? 0 : total + gap * (sizes.length - 1);
	}
}
