package app.config;

import com.evvodex.admin.XmlConfigStore;

import java.util.Iterator;
import java.util.Map;

/**
 * The values of one XML configuration file, addressed as section/key or section/subsection/key
 * (the elements below the root); updates are saved to the file at once.
 */
public class XmlDocument
{
  private XmlConfigStore store;

  public XmlDocument(String path)
    throws Exception
  {
    this.store = new XmlConfigStore(path);
  }

  /**
   * @return the trimmed text, or null when the element is missing or empty
   */
  public String getValue(String section, String key)
  {
    return this.store.getValue(section + "#" + key);
  }

  public String getValue(String section, String subsection, String key)
  {
    return this.store.getValue(section + "#" + subsection + "#" + key);
  }

  /**
   * Writes each key of the map with its value under the section, creating missing elements.
   */
  public void updateValues(String section, Map values)
  {
    for (Iterator it = values.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry entry = (Map.Entry)it.next();
      this.store.setValue(section + "#" + entry.getKey(), (String)entry.getValue());
    }
  }

  public void updateValues(String section, String subsection, Map values)
  {
    updateValues(section + "#" + subsection, values);
  }
}
