/*
 * Holds package-wide mutable static values: a file path and two ints.
 */
package com.evvodex.jmx.management;

class Util {

	public static String workflowPropertyFile = "./workflowproperty.xml";
	public static int defaultInterval = 3000;
	public static int maxSize = 100000;
}
