/*
 * Wraps a JDOM component element, keeping its name and class attributes and indexing its param
 * children by their name attribute. Params nested inside layout and filter children, at any depth,
 * go into the same flat map, where a later duplicate name replaces an earlier one. setParam and
 * getParam work on the stored elements' value attribute, so a change edits the underlying
 * document.
 */
package app.xml;

import java.util.HashMap;
import java.util.List;

import org.jdom.Element;

public class ComponentConfig
{
  private String name;
  private String className;
  private HashMap params;

  public ComponentConfig(Element element)
  {
    this.params = new HashMap();
    this.name = element.getAttributeValue("name");
    this.className = element.getAttributeValue("class");
    load(element);
  }

  public String getName() {
    return this.name;
  }

  public String getClassName() {
    return this.className;
  }

  public void addParam(Element element) {
    this.params.put(element.getAttributeValue("name"), element);
  }

  public boolean setParam(String name, String value)
  {
    // An unknown name gives false here and null in getParam.
    Element element = (Element)this.params.get(name);
    if (element != null) {
      element.getAttribute("value").setValue(value);
      return true;
    }
    return false;
  }

  public String getParam(String name)
  {
    Element element = (Element)this.params.get(name);
    if (element != null) {
      return element.getAttribute("value").getValue();
    }
    return null;
  }

  public void load(Element element)
  {
    List children = element.getChildren("param");

    for (int i = 0; i < children.size(); i++) {
      addParam((Element)children.get(i));
    }

    children = element.getChildren("layout");
    for (int i = 0; i < children.size(); i++) {
      load((Element)children.get(i));
    }

    children = element.getChildren("filter");
    for (int i = 0; i < children.size(); i++)
      load((Element)children.get(i));
  }
}
