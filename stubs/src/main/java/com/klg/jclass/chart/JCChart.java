/* Stand-in for the JClass chart library (com.klg.jclass): a chart component. */
package com.klg.jclass.chart;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JComponent;
import javax.swing.JLabel;

import com.klg.jclass.util.legend.JCMultiColLegend;

/**
 * A chart: a header label above the chart area, which draws the data as a pie, and a legend below
 * it with each slice's colour and label. Triggers and user changes are not acted on.
 */
public class JCChart extends JComponent
{
	/** The slice colours, used in turn. */
	static final Color[] COLORS = { new Color(0x4f81bd), new Color(0xc0504d), new Color(0x9bbb59), new Color(0x8064a2),
		new Color(0x4bacc6), new Color(0xf79646), new Color(0x7f7f7f), new Color(0xd4c84a) };

	private final JLabel header = new JLabel("", JLabel.CENTER);
	private final JCChartArea chartArea = new JCChartArea(this);
	private final ChartDataView dataView = new ChartDataView(this);
	private JCMultiColLegend legend;

	/** @param type the chart type; the stand-in draws every type as a pie (JClass type 11) */
	public JCChart(int type)
	{
		setLayout(new BorderLayout(0, 4));
		add(header, BorderLayout.NORTH);
		add(chartArea, BorderLayout.CENTER);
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

	/** Shows the legend below the chart area (once, before the data are set). */
	public void setLegend(JCMultiColLegend legend)
	{
		this.legend = legend;
		add(legend, BorderLayout.SOUTH);
	}

	/** Does nothing: the stand-in chart takes no mouse actions. */
	public void setTrigger(int index, EventTrigger trigger)
	{
	}

	/** Does nothing: the stand-in chart takes no mouse actions. */
	public void setAllowUserChanges(boolean allow)
	{
	}

	/** The chart's data view; the stand-in has one, whatever the index. */
	public ChartDataView getDataView(int index)
	{
		return dataView;
	}

	/** Shows the data view's current data in the legend and the chart area. */
	void dataChanged()
	{
		String[] labels = dataView.getDataSource().getSeriesLabels();
		Color[] colors = new Color[labels.length];
		for (int i = 0; i < labels.length; i++)
		{
			colors[i] = COLORS[i % COLORS.length];
		}
		legend.setEntries(labels, colors);
		chartArea.repaint();
	}
}
