/*
 * Builds a time-series chart of JVM used memory from a JvmMonitorMBean, with the maximum memory
 * drawn as an extra point. Each createDataSet call appends a used-memory reading and its second to
 * static parallel lists shared by all instances, then rebuilds the series from them. refresh
 * empties the history for every instance.
 */
package com.evvodex.jmx.management.chart;

import com.evvodex.jmx.management.capability.JvmMonitorMBean;

import java.awt.Color;
import java.util.LinkedList;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

public class JvmMonitorChart extends MbeanChart {
	protected JvmMonitorMBean jvmMonitor = new JvmMonitorMBean();

	static LinkedList timestamps = new LinkedList();

	static LinkedList values = new LinkedList();

	public XYDataset createDataSet() {
		final TimeSeries series = new TimeSeries(
				jvmMonitor.getMBeanInfo().getDescription(),
				secondClass == null ? (secondClass = classForName("org.jfree.data.time.Second"))
						: secondClass);

		// 设置最大内存
		Second maxSecond = null;
		// On the first call the maximum is stamped with the current second; after that it stays on
		// the first recorded second, so it remains the earliest point in the series.
		if(timestamps.size() == 0){
			maxSecond = new Second();
		}else {
			maxSecond = (Second) timestamps.get(0);
		}
		series.addOrUpdate(maxSecond, jvmMonitor.getMaxMemory());
		
		// 产生数据
		values.addLast(new Double(jvmMonitor.getUsedMemory()));
		timestamps.addLast(new Second());

		for (int i = 0; i < values.size(); i++) {
			Double value = (Double) values.get(i);
			// After the first call the maximum sits on timestamps[0]'s second, so skipping index 0
			// keeps the first used-memory reading from replacing it through addOrUpdate.
			if (i > 0) {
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
				"", "", "JVM Ram", dataset, true, true, false);
		chart.setBackgroundPaint(Color.white);
		
		return chart;
	}

	public void refresh() {
		synchronized(this.timestamps) {
			this.timestamps = new LinkedList();
		}
		synchronized(this.values) {
			this.values = new LinkedList();
		}
	}
	
	/**
	 * Counts the readings since the last refresh, including the unplotted first one.
	 */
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
