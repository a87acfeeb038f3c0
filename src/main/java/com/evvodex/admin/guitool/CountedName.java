/*
 * Pairs a name with a counter that only decrementCount changes, lowering it by one per call with
 * no lower bound.
 */
package com.evvodex.admin.guitool;

public class CountedName {
  String name;
  int count = 0;

  public CountedName(String name, int count) {
    this.name = name;
    this.count = count;
  }

  public String getName() {
    return name;
  }

  public int getCount() {
    return count;
  }

  public void decrementCount() {
    count--; ;
  }
}
