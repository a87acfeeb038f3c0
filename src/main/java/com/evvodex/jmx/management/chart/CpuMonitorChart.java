/*
 * Builds a JFreeChart time-series chart of CPU usage read from a CpuMonitor. Each createDataSet
 * call appends one reading, stamped with the current second, to two parallel static lists shared
 * by all instances. It then rebuilds the whole series from those lists. refresh replaces both
 * lists, so the history starts over.
 */
package com.evvodex.jmx.management.chart;

import com.evvodex.jmx.management.capability.CpuMonitor;

import java.awt.Color;
import java.util.LinkedList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * 虚拟机CPU使用情况Chart
 */

public class CpuMonitorChart extends MbeanChart {
	protected CpuMonitor cpuMonitor = new CpuMonitor();

	static LinkedList timestamps = new LinkedList();

	static LinkedList values = new LinkedList();
	
	/**
	 * 产生数据集
	 */
	public XYDataset createDataSet() {
		final TimeSeries series = new TimeSeries(
				cpuMonitor.getMBeanInfo().getDescription(),
				secondClass == null ? (secondClass = classForName("org.jfree.data.time.Second"))
						: secondClass);

		// Both lists are appended in the same call, so index i in values matches index i in
		// timestamps.
		values.addLast(new Double(cpuMonitor.getCPUUseage()));
		timestamps.addLast(new Second());

		for (int i = 0; i < values.size(); i++) {
			Double value = (Double) values.get(i);
			// Index 0 is never plotted, so after three calls the series holds only the second and
			// third readings.
			if (i > 0) {
				series.addOrUpdate((Second) timestamps.get(i), value);
			}
		}

		final TimeSeriesCollection dataset = new TimeSeriesCollection();
		dataset.addSeries(series);
		dataset.setDomainIsPointsInTime(true);
		return dataset;
	}

	/**
	 * 绘图
	 */
	public JFreeChart createChart(XYDataset dataset) {
		final JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", "", "CPU使用率（％）", dataset, true, true, false);
		chart.setBackgroundPaint(Color.white);
		
		return chart;
	}

	/**
	 * 刷新数据
	 */
	public void refresh() {
		synchronized(this.timestamps) {
			// Assigns fresh lists to the static fields, so every instance of this class loses its
			// history, not only this one.
			this.timestamps = new LinkedList();
		}
		synchronized(this.values) {
			this.values = new LinkedList();
		}
	}
	
	/**
	 * 获取数据集长度
	 */
	public int getDataNum() {
		// Counts the readings since the last refresh, including the first one, which is not
		// plotted.
		return this.timestamps.size();
	}
	
	static Class secondClass;

	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e
					.getMessage());
		}
	}
}
