/*
 * Checked exception that connect throws when the listener protocol is rejected.
 */
package com.evvodex.admin;

public class AdminException extends Exception
{
	public AdminException(String message)
	{
		super(message);
	}
}
