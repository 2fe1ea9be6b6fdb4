/* Stand-in for the JClass chart library (com.klg.jclass): chart data held in arrays. */
package com.klg.jclass.chart.data;

/**
 * Chart data: y values per series (y[series][point]) with a label per series. The x values,
 * point labels and name are taken but not kept: the stand-in chart only draws pies.
 */
public class JCDefaultDataSource
{
	private final double[][] y;
	private final String[] seriesLabels;

	public JCDefaultDataSource(double[][] x, double[][] y, String[] pointLabels, String[] seriesLabels, String name)
	{
		this.y = y;
		this.seriesLabels = seriesLabels;
	}

	public double[][] getY()
	{
		return y;
	}

	public String[] getSeriesLabels()
	{
		return seriesLabels;
	}
}
