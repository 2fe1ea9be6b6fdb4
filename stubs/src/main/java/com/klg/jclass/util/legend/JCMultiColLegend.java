/* Stand-in for the JClass chart library (com.klg.jclass): a chart legend in several columns. */
package com.klg.jclass.util.legend;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** A legend: one colour swatch and label per entry, in a fixed number of rows and as many columns as needed. */
public class JCMultiColLegend extends JPanel
{
	public void setNumRows(int rows)
	{
		setLayout(new GridLayout(rows, 0, 8, 2));
		revalidate();
	}

	/** Shows these entries instead of the current ones (the chart calls this when its data change). */
	public void setEntries(String[] labels, Color[] colors)
	{
		removeAll();
		for (int i = 0; i < labels.length; i++)
		{
			add(new JLabel(labels[i], new Swatch(colors[i]), JLabel.LEFT));
		}
		revalidate();
		repaint();
	}

	/** A small square of one colour. */
	private static class Swatch implements Icon
	{
		private final Color color;

		Swatch(Color color)
		{
			this.color = color;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			g.setColor(color);
			g.fillRect(x, y, 10, 10);
			g.setColor(Color.darkGray);
			g.drawRect(x, y, 9, 9);
		}

		@Override
		public int getIconWidth()
		{
			return 10;
		}

		@Override
		public int getIconHeight()
		{
			return 10;
		}
	}
}
