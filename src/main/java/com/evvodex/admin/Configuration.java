package com.evvodex.admin;

import java.util.StringTokenizer;

/**
 * The server's configuration: one XML file held by an XmlConfigStore, read and written through
 * '#'-separated keys such as "server#demons#main#port". All members are static, so the
 * configuration loaded once is seen by every service; instances only give access to them.
 */
public class Configuration
{
	private static XmlConfigStore store;
	private static String configFile;

	public static synchronized void load(String file) throws XmlException
	{
		store = new XmlConfigStore(file);
		configFile = file;
	}

	public static String getConfigFile()
	{
		return configFile;
	}

	public static boolean exists(String key)
	{
		return store.hasKey(key);
	}

	public static String getString(String key, String defaultValue)
	{
		String value = store.getValue(key);
		return value == null ? defaultValue : value;
	}

	public static int getInt(String key, int defaultValue)
	{
		return (int) getLong(key, defaultValue);
	}

	public static long getLong(String key, long defaultValue)
	{
		String value = store.getValue(key);
		try {
			return value == null ? defaultValue : Long.parseLong(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean getBoolean(String key, boolean defaultValue)
	{
		String value = store.getValue(key);
		return value == null ? defaultValue : Boolean.valueOf(value).booleanValue();
	}

	/**
	 * The names of the child elements of the key, in document order; empty when there are none.
	 */
	public static String[] getStringArray(String key)
	{
		return store.listChildren(key);
	}

	/**
	 * The value of the key split at any of the separator characters, each part trimmed.
	 */
	public static String[] getStrings(String key, String[] defaultValue, String separator)
	{
		String value = store.getValue(key);
		if (value == null)
			return defaultValue;
		StringTokenizer tokens = new StringTokenizer(value, separator);
		String[] result = new String[tokens.countTokens()];
		for (int cnt = 0; cnt < result.length; cnt++)
			result[cnt] = tokens.nextToken().trim();
		return result;
	}

	/**
	 * Sets the value, creating the elements of the path as needed, and saves the file. A null
	 * value creates the element without text.
	 */
	public static void setValue(String key, String value)
	{
		store.setValue(key, value);
	}

	public static void removeKey(String key)
	{
		store.removeValue(key);
	}
}
