/*
 * Checked exception XmlConfigStore throws when the configuration XML cannot be parsed.
 */
package com.evvodex.admin;

public class XmlException extends Exception
{
	public XmlException(String message)
	{
		super(message);
	}
}
