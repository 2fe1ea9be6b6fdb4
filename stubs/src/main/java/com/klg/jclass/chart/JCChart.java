/* Stand-in for the JClass chart library (com.klg.jclass): a chart component. */
package com.klg.jclass.chart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;

import com.klg.jclass.chart.data.JCDefaultDataSource;
import com.klg.jclass.util.legend.JCMultiColLegend;

/**
 * A chart: a header label above the chart area, which draws the data as a pie, and a legend below
 * it with each slice's colour and label. Triggers and user changes are kept but not acted on.
 */
public class JCChart extends JComponent
{
	/** The slice colours, used in turn. */
	static final Color[] COLORS = { new Color(0x4f81bd), new Color(0xc0504d), new Color(0x9bbb59), new Color(0x8064a2),
		new Color(0x4bacc6), new Color(0xf79646), new Color(0x7f7f7f), new Color(0xd4c84a) };

	private final JLabel header = new JLabel("", JLabel.CENTER);
	private final JCChartArea chartArea = new JCChartArea(this);
	private final ChartDataView dataView = new ChartDataView(this);
	private final Map<Integer, EventTrigger> triggers = new HashMap<>();
	private JCMultiColLegend legend;
	private boolean allowUserChanges;

	/** @param type the chart type; the stand-in draws every type as a pie (JClass type 11) */
	public JCChart(int type)
	{
		setLayout(new BorderLayout(0, 4));
		add(header, BorderLayout.NORTH);
		add(chartArea, BorderLayout.CENTER);
		setLegend(new JCMultiColLegend());
	}

	public JCChartArea getChartArea()
	{
		return chartArea;
	}

	/** The label shown above the chart. */
	public JLabel getHeader()
	{
		return header;
	}

	public JCMultiColLegend getLegend()
	{
		return legend;
	}

	/** Shows this legend below the chart area instead of the current one. */
	public void setLegend(JCMultiColLegend newLegend)
	{
		if (legend != null)
		{
			remove(legend);
		}
		legend = newLegend;
		add(legend, BorderLayout.SOUTH);
		dataChanged();
	}

	public void setTrigger(int index, EventTrigger trigger)
	{
		triggers.put(index, trigger);
	}

	public void setAllowUserChanges(boolean allow)
	{
		allowUserChanges = allow;
	}

	/** The chart's data view; the stand-in has one, whatever the index. */
	public ChartDataView getDataView(int index)
	{
		return dataView;
	}

	/** Shows the data view's current data in the legend and the chart area. */
	void dataChanged()
	{
		JCDefaultDataSource data = dataView.getDataSource();
		String[] labels = data == null ? new String[0] : data.getSeriesLabels();
		Color[] colors = new Color[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			colors[i] = COLORS[i % COLORS.length];
		}
		legend.setEntries(labels, colors);
		chartArea.repaint();
	}
}
