/*
 * Holds one process-wide configuration object that reads and writes values in an XML document
 * through XmlDocument. The first getInstance call fixes the path, and later calls return the same
 * object and ignore any path they pass. Queries and updates go through document(), which loads the
 * XML again if the constructor's attempt failed. Each update puts one key into a shared map,
 * writes the map to the section, and then clears it.
 */
package app.config;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ConfigManager
{
  private static String configPath = "./conf/USConfig.xml";
  private HashMap values;
  private XmlDocument xmlDocument;
  private static ConfigManager instance = null;

  private ConfigManager(String path)
  {
    this.values = new HashMap();

    this.xmlDocument = null;

    configPath = path;
    // A load failure is only printed, so xmlDocument stays null and document() tries again on
    // first use.
    try {
      this.xmlDocument = new XmlDocument(configPath);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static ConfigManager getInstance()
  {
    if (instance == null) {
      instance = new ConfigManager(configPath);
    }
    return instance;
  }

  public static ConfigManager getInstance(String path)
  {
    if (instance == null) {
      instance = new ConfigManager(path);
    }
    return instance;
  }

  public String query(String section, String key)
    throws Exception
  {
    return document().getValue(section, key);
  }

  public String query(String section, String subsection, String key)
    throws Exception
  {
    return document().getValue(section, subsection, key);
  }

  private XmlDocument document()
    throws Exception
  {
    if (this.xmlDocument == null) {
      this.xmlDocument = new XmlDocument(configPath);
    }
    return this.xmlDocument;
  }

  public String getAttribute(Element element, String name)
  {
    return element.getAttribute(name);
  }

  public void update(String key, String section, String value)
    throws Exception
  {
    this.values.put(key, value);
    document().updateValues(section, this.values);
    this.values.clear();
  }

  public void update(String key, String section, String subsection, String value)
    throws Exception
  {
    this.values.put(key, value);
    document().updateValues(section, subsection, this.values);
    this.values.clear();
  }
}
