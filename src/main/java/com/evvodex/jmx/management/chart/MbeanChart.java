/*
 * Abstract base for the monitor charts: each subclass builds a dataset, renders it as a chart,
 * clears its history and reports how many readings it holds.
 */
package com.evvodex.jmx.management.chart;

import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYDataset;

/**
 * 用来显示性能监视器的chart基类
 */

public abstract class MbeanChart {

	public MbeanChart() {
	}
	
	public MbeanChart(String title) {
	}
	
	public abstract XYDataset createDataSet();
	public abstract JFreeChart createChart(XYDataset dateSet);
	public abstract void refresh();
	public abstract int getDataNum();
}
