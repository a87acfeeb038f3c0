/*
 * Links a counted name and a property description to a value. Only the value can be replaced after
 * construction, through setValue, and no argument is checked for null.
 */
package com.evvodex.admin.guitool;

public class NodeBinding {
  CountedName countedName;
  PropertyInfo property;
  Object value;

  public NodeBinding(CountedName countedName, PropertyInfo property, Object value) {
    this.countedName = countedName;
    this.property = property;
    this.value = value;
  }

  public CountedName getCountedName() {
    return countedName;
  }

  public PropertyInfo getProperty() {
    return property;
  }

  public Object getValue() {
    return value;
  }

  public void setValue(Object value) {
    this.value = value;
  }
}
