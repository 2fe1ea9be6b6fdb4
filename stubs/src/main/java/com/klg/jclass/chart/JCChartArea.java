/* Stand-in for the JClass chart library (com.klg.jclass): the area a chart draws its data in. */
package com.klg.jclass.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;

import javax.swing.JComponent;

import com.klg.jclass.chart.data.JCDefaultDataSource;

/**
 * Draws the chart's data as a pie seen from above at the elevation angle, as thick as the depth:
 * one slice per series, its size the series' first value, clockwise from the top. Nothing is drawn
 * when the values add up to zero.
 */
public class JCChartArea extends JComponent
{
	private final JCChart chart;
	private int elevation = 90;
	private int depth;

	JCChartArea(JCChart chart)
	{
		this.chart = chart;
		setPreferredSize(new Dimension(180, 120));
		setMinimumSize(new Dimension(90, 60));
	}

	/** The viewing angle in degrees: 90 looks straight down on a flat disc, less tilts the pie. */
	public void setElevation(int elevation)
	{
		this.elevation = elevation;
		repaint();
	}

	/** The pie's thickness, in percent of its diameter. */
	public void setDepth(int depth)
	{
		this.depth = depth;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		JCDefaultDataSource data = chart.getDataView(0).getDataSource();
		if (data == null)
		{
			return;
		}
		double[][] y = data.getY();
		double total = 0;
		for (double[] series : y)
		{
			total += Math.max(0, series[0]);
		}
		if (total <= 0)
		{
			return;
		}
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right - 2;
		int h = getHeight() - in.top - in.bottom - 2;
		double tilt = Math.sin(Math.toRadians(elevation));
		double thick = Math.cos(Math.toRadians(elevation)) * depth / 100;
		double diameter = Math.min(w, h / (tilt + thick));
		double top = diameter * tilt;
		int side = (int) (diameter * thick);
		double x = in.left + (w - diameter) / 2;
		double ytop = in.top + (h - top - side) / 2;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		for (int k = side; k >= 0; k--)
		{
			double start = 90;
			for (int i = 0; i < y.length; i++)
			{
				double extent = -360 * Math.max(0, y[i][0]) / total;
				g2.setColor(k == 0 ? JCChart.COLORS[i % JCChart.COLORS.length] : JCChart.COLORS[i % JCChart.COLORS.length].darker());
				g2.fill(new Arc2D.Double(x, ytop + k, diameter, top, start, extent, Arc2D.PIE));
				start += extent;
			}
		}
		g2.dispose();
	}
}
