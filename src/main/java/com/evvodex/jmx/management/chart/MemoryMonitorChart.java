/*
 * Builds a time-series chart of committed memory read from a MemoryMonitor. Each createDataSet
 * call appends one reading and the current second to static parallel lists shared by all
 * instances. It then rebuilds the series from every stored reading except the first. refresh swaps
 * in empty lists.
 */
package com.evvodex.jmx.management.chart;

import com.evvodex.jmx.management.capability.MemoryMonitor;

import java.awt.Color;
import java.util.LinkedList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * 虚拟机内存使用情况Chart
 */

public class MemoryMonitorChart extends MbeanChart {
	protected MemoryMonitor memoryMonitor = new MemoryMonitor();

	static LinkedList timestamps = new LinkedList();

	static LinkedList values = new LinkedList();

	public XYDataset createDataSet() {
		// The Second class is looked up by name once and cached in secondClass; if it is missing,
		// classForName throws NoClassDefFoundError.
		final TimeSeries series = new TimeSeries(
				memoryMonitor.getMBeanInfo().getDescription(),
				secondClass == null ? (secondClass = classForName("org.jfree.data.time.Second"))
						: secondClass);

		// 产生数据
		values.addLast(new Double(memoryMonitor.getCommittedMemory()));
		timestamps.addLast(new Second());

		for (int i = 0; i < values.size(); i++) {
			Double value = (Double) values.get(i);
			if (i > 0) {
				// Readings that fall in the same second collapse into one point, because
				// addOrUpdate replaces the value for a period that already exists.
				series.addOrUpdate((Second) timestamps.get(i), value);
			}
		}

		TimeSeriesCollection dataset = new TimeSeriesCollection();
		dataset.addSeries(series);
		dataset.setDomainIsPointsInTime(true);
		return dataset;
	}

	/**
	 * 绘图
	 */
	public JFreeChart createChart(XYDataset dataset) {
		final JFreeChart chart = ChartFactory.createTimeSeriesChart(
				"", "", "当前程序驻留在内存里的空间（MByte）", dataset, true, true, false);
		chart.setBackgroundPaint(Color.white);
		return chart;
	}

	public void refresh() {
		synchronized(this.timestamps) {
			// Replacing the static lists resets the history for every instance of this class.
			this.timestamps = new LinkedList();
		}
		synchronized(this.values) {
			this.values = new LinkedList();
		}
	}
	
	public int getDataNum() {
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
