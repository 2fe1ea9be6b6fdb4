/*
 * Wraps a chart component in a panel with an optional header and a three-row multi-column legend,
 * and loads single-series data into its first data view.
 */
package com.brinoro.tools.gui.crawler;

import com.klg.jclass.chart.ChartDataView;
import com.klg.jclass.chart.EventTrigger;
import com.klg.jclass.chart.JCChart;
import com.klg.jclass.chart.data.JCDefaultDataSource;
import com.klg.jclass.util.legend.JCMultiColLegend;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

class PieChartPanel extends JPanel
{
	JCChart chart;


	PieChartPanel(String label, boolean showLegend)
	{
		this.setLayout(new BorderLayout());

		chart = new JCChart(11);

		chart.getChartArea().setElevation(43);
		chart.getChartArea().setDepth(30);
		chart.setTrigger(0, new EventTrigger(0, 0));

		// customize the header label
		JLabel header = (JLabel)chart.getHeader();
		// A null label hides the header entirely.
		if (label != null) {
			header.setText(label);
			header.setVisible(true);
		}
		else {
			header.setVisible(false);
		}

		// multi-column legend, 3 rows
		JCMultiColLegend mclegend = new JCMultiColLegend();
		mclegend.setNumRows(3);
		chart.setLegend(mclegend);
		chart.getLegend().setVisible(showLegend);

		chart.setAllowUserChanges(true);
		chart.setTrigger(1, new EventTrigger(4, 6));

		add(BorderLayout.CENTER, chart);
	}

	/**
	 * Copies values and labels at indices start up to max−1 into one-value rows. For example,
	 * start 2 and max 5 gives three rows from values[2], values[3] and values[4]. Requires start
	 * <= max <= both array lengths.
	 */
	void setData(int start, int max, int[] values, String[] labels)
	{
		double[][] data = new double[max - start][1];

		int index = 0;
		for (int i = start; i < max; i++) {
			data[index++][0] = values[i];
		}

		String[] newLabels = new String[max - start];
		index = 0;
		for (int i = start; i < max; i++) {
			newLabels[index++] = labels[i];
		}

		setData(data, newLabels);
	}

	void setData(double[][] data, String[] labels)
	{
		// Each call builds a new data source and replaces the one on the first view.
		ChartDataView view = chart.getDataView(0);
		JCDefaultDataSource ds = new JCDefaultDataSource((double[][])null, data, null, labels, "");
		view.setDataSource(ds);
	}

}
