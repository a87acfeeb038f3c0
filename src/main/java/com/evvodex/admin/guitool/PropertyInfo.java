/*
 * Holds a property's internal name, display name and number, with getters only. toString renders
 * all three on one bracketed line. For example, name size, display Size and number 3 give property
 * name:[size]display name:[Size]number:[3].
 */
package com.evvodex.admin.guitool;

public class PropertyInfo {

  String propertyName;
  String displayName;
  int number;

  public PropertyInfo(String propertyName, String displayName, int number) {
    this.propertyName = propertyName;
    this.number = number;
    this.displayName = displayName;
  }

  public String getPropertyName() {
    return propertyName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public int getNumber() {
    return number;
  }

  public String toString() {
    StringBuffer content = new StringBuffer();
    content.append("property name:[");
    content.append(propertyName);
    content.append("]display name:[");
    content.append(displayName);
    content.append("]number:[");
    content.append(new StringBuffer().append(number).append("]").toString());
    return content.toString();
  }

}
