/*
 * Integer codes that MBeanManager.register maps to a tree parent id for a bean's node.
 */
package com.evvodex.jmx;

public class MBeanKindEnum{
    public static final int PARENT_30 = 1;
    public static final int PARENT_50 = 2;
    public static final int PARENT_300 = 3;
    public static final int PARENT_550 = 4;
    public static final int PARENT_650 = 5;
    public static final int PARENT_680 = 6;
}
