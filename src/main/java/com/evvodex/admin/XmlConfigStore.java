/*
 * Keeps server settings in a JDOM document and addresses them by #-separated paths such as
 * log#level, each part naming a child element below the root. Reads walk the tree from the root
 * and cache the trimmed text per key; setValue and removeValue change the tree, keep the cache in
 * step and then write the file through save. Every public accessor is synchronized on the
 * instance, so one thread at a time touches the cache and document. A store built from an
 * InputStream has no file, so its changes stay in memory.
 */
package com.evvodex.admin;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * 以XML为配置存贮的服务器配置的管理对象。
 * 
 */
public class XmlConfigStore
{
	/**
	 * Null when built from a stream, which makes save return without writing.
	 */
	private File file;
	private Document document;
	/**
	 * Maps full keys to text already read or set; removeValue drops a key and every key below it.
	 */
	private Map cache = new HashMap();
	
	public XmlConfigStore(String filePath) throws XmlException
	{
		file = new File(filePath);
		try {
			SAXBuilder builder = new SAXBuilder();
			// ConfigXmlFilter is set as the SAX filter, so the tree is built from the filtered
			// events.
			builder.setXMLFilter(new ConfigXmlFilter());
			document = builder.build(new File(filePath));
		}
		catch (Exception e) {
			// The cause is dropped; a missing file and malformed XML both reach the caller with
			// this one message.
			throw new XmlException("Error creating XML parser");
		}
	}
	
	public XmlConfigStore(InputStream config) throws XmlException
	{
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setXMLFilter(new ConfigXmlFilter());
			document = builder.build(config);
		}
		catch (Exception e) {
			throw new XmlException("Error creating XML parser");
		}
	}

	public synchronized String getValue(String key)
	{
		// A cache hit returns without walking the tree.
		if (cache.containsKey(key))
			return (String) cache.get(key);
		String[] path = splitPath(key);
		Element ele = document.getRootElement();
		for (int cnt = 0; cnt < path.length; cnt++) {
			// getChild takes the first child with that name, so among duplicate siblings only the
			// first is read.
			ele = ele.getChild(path[cnt]);
			if (ele == null)
				return null;
		}
		String result = ele.getText();
		// Empty text yields null and is not cached; text of only spaces passes this check and
		// becomes an empty string after trim.
		if ("".equals(result))
			return null;
		result = result.trim();
		cache.put(key, result);
		return result;
	}
	
	public synchronized boolean hasKey(String key)
	{
		// An element that exists counts even when its text is empty, whereas getValue returns null
		// for it.
		if (cache.containsKey(key))
			return true;
			
		String[] path = splitPath(key);
		Element ele = document.getRootElement();
		for (int cnt = 0; cnt < path.length; cnt++) {
			ele = ele.getChild(path[cnt]);
			if (ele == null)
				return false;
		}
		
		return true;
	}
	
	public synchronized String[] listChildren(String key)
	{
		// Child names come back in document order; a missing path gives an empty array, not null.
		String[] path = splitPath(key);
		Element ele = document.getRootElement();
		for (int cnt = 0; cnt < path.length; cnt++) {
			ele = ele.getChild(path[cnt]);
			if (ele == null)
				return new String[0];
		}
		
		List children = ele.getChildren();
		String[] result = new String[children.size()];
		for (int cnt = 0; cnt < result.length; cnt++)
			result[cnt] = ((Element) children.get(cnt)).getName();
		return result;
	}

	public synchronized void setValue(String key, String value)
	{
		cache.put(key, value);

		String[] path = splitPath(key);
		Element ele = document.getRootElement();
		for (int cnt = 0; cnt < path.length; cnt++) {
			// Missing elements along the path are created, e.g. setting log#level on an empty root
			// adds <log><level>value</level></log>.
			if (ele.getChild(path[cnt]) == null)
				ele.addContent(new Element(path[cnt]));
			ele = ele.getChild(path[cnt]);
		}
		ele.setText(value);
		// Every successful set rewrites the whole file.
		save();
	}
	
	public synchronized void removeValue(String key)
	{
		//如果已缓存了该项及其子项，删除之
		cache.remove(key);
		for (Iterator it = cache.keySet().iterator(); it.hasNext();)
			if (((String) it.next()).startsWith(key + "#"))
				it.remove();
	
		String[] path = splitPath(key);
		Element ele = document.getRootElement();
		// Walks only to the parent, then removes the first child named by the last part; a missing
		// parent ends the call without saving.
		for (int cnt = 0; cnt < path.length - 1; cnt++) {
			ele = ele.getChild(path[cnt]);
			if (ele == null)
				return;
		}
		ele.removeChild(path[path.length - 1]);
		save();
	}
	
	// Writes to a temporary file first and replaces the original only on success
	public synchronized void save()
	{
		OutputStream stream = null;
		boolean error = false;
		File newFile = null;
		// Stores read from a stream have no file, so nothing is written.
		if (file == null)
			return;

		try {
			// The temp file sits beside the target, e.g. conf.xml gets conf.xml.tmp.
			newFile = new File(file.getParentFile(), 
				file.getName() + ".tmp");

			XMLOutputter outputter = new XMLOutputter();
			stream = new BufferedOutputStream(new FileOutputStream(newFile));
			outputter.output(document, stream);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			error = true;
		}
		finally {
			try{stream.close();}catch(Exception e){e.printStackTrace();error = true;}
		}
		
		// On failure the previous file is untouched and the message names the temp file's path.
		if (error)
			throw new IllegalStateException("Could not write configuration file " + newFile);
		if (!error) {
			// The old file is deleted first, then the temp file takes its name.
			file.delete();
			newFile.renameTo(file);
		}
	}
	
	private String[] splitPath(String key)
	{
		// The array is sized as the count of # characters plus one, then filled with the tokens;
		// e.g. log#level gives [log, level].
		String deli = "#";
		int size = 1;
		
		for (int cnt = 0; cnt < key.length(); cnt++) {
			if (key.charAt(cnt) == deli.charAt(0))
				size++;
		}

		String[] result = new String[size];

		StringTokenizer tokens = new StringTokenizer(key, deli);
		int index = 0;
		while (tokens.hasMoreTokens()) {
			result[index] = tokens.nextToken();
			index++;
		}

		return result;
	}
}
