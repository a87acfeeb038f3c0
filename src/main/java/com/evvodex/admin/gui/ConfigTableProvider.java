/*
 * Reads a configuration file once in the constructor and turns parts of it into string tables for
 * display, each paired with a header array in the same column order. Keys are paths joined with
 * '#'. A list key such as server#demons yields item names, and each item's settings are read at
 * the list key + '#' + name + '#' + setting. Each table method returns null when its list key is
 * absent, and missing settings fall back to the defaults given in the loop.
 */
package com.evvodex.admin.gui;

import com.evvodex.admin.Configuration;
import com.evvodex.admin.XmlException;

public class ConfigTableProvider {

  Configuration config = new Configuration();
  
  public ConfigTableProvider(String file) throws XmlException {
    config.load(file);
  }
  
  public String[][] getDemonTable() {
    String[] names=config.getStringArray("server#demons");
    if(names==null) return null;
    
    // There is one row per demon, with the columns name, bind address (localhost by default), port
    // (null when unset) and socket type.
    String[][] table=new String[names.length][4];
    // For a demon named d1 the port key is server#demons#d1#port. The socket type falls back first
    // to server#default#sockettype and then to jmp.
    for(int i=0;i<names.length;i++) {
      //name
      table[i][0]=names[i];
      //listen addr
      table[i][1]=config.getString("server#demons#"+names[i]+"#bindaddress","localhost");
      //port
      table[i][2]=config.getString("server#demons#"+names[i]+"#port",null);
      //socket type
      table[i][3]=config.getString("server#demons#"+names[i]+"#sockettype",config.getString("server#default#sockettype","jmp"));
    }
    
    return table;
  }
 
  public String[] getDemonColumnNames() {
    return new String[]{"Demon名称","绑定地址","端口","socket类型"};
  }  
  
  public String[][] getJndiTable() {
    // Each alias maps to the demon named by its ref setting, or to null when that setting is
    // unset.
    String[] names=config.getStringArray("jndi#alias");
    if(names==null) return null;
    
    String[][] table=new String[names.length][2];
    for(int i=0;i<names.length;i++) {
      //name
      table[i][0]=names[i];
      //demon name
      table[i][1]=config.getString("jndi#alias#"+names[i]+"#ref",null);
    }
    
    return table;
  }  
  
  public String[] getJndiColumnNames() {
    return new String[]{"ConnectionFactory名称","映射的demon名称"};
  }  

  public String[][] getQueueTable() {
    String[] names=config.getStringArray("queues#queuedef");
    if(names==null) return null;
    
    // Max messages defaults to the text -1, and mode defaults to no_change, when the queue does
    // not set them.
    String[][] table=new String[names.length][4];
    for(int i=0;i<names.length;i++) {
      //name
      table[i][0]=names[i];
      // This is the shared default for every queue: queues#default#cachesize, or 500 when that is
      // unset. A queue's own cachesize setting overrides it.
      int cacheSize=config.getInt("queues#default#cachesize",500);
      //cache size
      table[i][1]=config.getString("queues#queuedef#"+names[i]+"#cachesize",Integer.toString(cacheSize));
      //max messages
      table[i][2]=config.getString("queues#queuedef#"+names[i]+"#maxmessages",Integer.toString(-1));
      //mode
      table[i][3]=config.getString("queues#queuedef#"+names[i]+"#mode","no_change");
    }
    
    return table;
  }
 
  public String[] getQueueColumnNames() {
    return new String[]{"Queue名称","最大缓存","最多容纳消息数目","队列模式"};
  } 

  public String[][] getTopicTable() {
    String[] names=config.getStringArray("topics#topicdef");
    if(names==null) return null;
    
    // Topics contribute only their names, one column per row.
    String[][] table=new String[names.length][1];
    for(int i=0;i<names.length;i++) {
      //name
      table[i][0]=names[i];

    }
    return table;
  }
 
  public String[] getTopicColumnNames() {
    return new String[]{"Topic名称"};
  } 
  
  public String getConfigValue(String key) {
    // Returns null for an absent key, because null is the default passed in.
    return this.config.getString(key,null);
  }
}
