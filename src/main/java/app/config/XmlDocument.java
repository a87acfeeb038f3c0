package app.config;

import java.util.Iterator;
import java.util.Map;

import com.evvodex.admin.XmlConfigStore;

/**
 * One XML file read and written by section and key: the element <section><key>, or
 * <section><subsection><key>, below the root.
 */
public class XmlDocument
{
  private XmlConfigStore store;

  public XmlDocument(String path)
    throws Exception
  {
    this.store = new XmlConfigStore(path);
  }

  public String getValue(String section, String key)
  {
    return this.store.getValue(section + "#" + key);
  }

  public String getValue(String section, String subsection, String key)
  {
    return getValue(section + "#" + subsection, key);
  }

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
