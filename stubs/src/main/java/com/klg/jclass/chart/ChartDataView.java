/* Stand-in for the JClass chart library (com.klg.jclass): a chart's view of its data. */
package com.klg.jclass.chart;

import com.klg.jclass.chart.data.JCDefaultDataSource;

/** Holds the data source a chart draws; a new source redraws the chart. */
public class ChartDataView
{
	private final JCChart chart;
	private JCDefaultDataSource dataSource;

	ChartDataView(JCChart chart)
	{
		this.chart = chart;
	}

	public void setDataSource(JCDefaultDataSource dataSource)
	{
		this.dataSource = dataSource;
		chart.dataChanged();
	}

	JCDefaultDataSource getDataSource()
	{
		return dataSource;
	}
}
