package com.evvodex.naming;

import java.io.Serializable;

import javax.naming.NamingException;

public class UrlParser implements Serializable {
  public static ConnectionInfo parseUrl(String url) throws NamingException{
	  	boolean nonblocking = false;
		int startPos = 0;

		if (url.startsWith("jmp://")) {
			nonblocking = true;
			startPos = 6;
		} else if (url.startsWith("jmps://")) {
			nonblocking = false;
			startPos = 7;
		} else
			throw new NamingException("URL protocol is not supported!");

		String remnant = url.substring(startPos);

		String username = null;
		String password = null;

		if (remnant.indexOf('@') != -1) { // read user name and password
			String up = remnant.substring(0, remnant.indexOf('@')); // get
																	// username
			if (up.indexOf(':') != -1) { // get password
				username = up.substring(0, up.indexOf(':'));
				password = up.substring(username.length() + 1);
			} else
				username = up;

			remnant = remnant.substring(remnant.indexOf('@') + 1);
		}

		// The host ends at the first ':' after the user info, and the whole rest must parse as an
		// int, so "h:80/x" is rejected.
		if (remnant.indexOf(':') != -1) { // read host and port
			String host = remnant.substring(0, remnant.indexOf(':'));
			String sport = remnant.substring(remnant.indexOf(':') + 1);
			int port = -1;
			try {
				port = Integer.parseInt(sport);
			} catch (NumberFormatException ex) {
				throw new NamingException("Port number is not a valid number!");
			}
			return new ConnectionInfo(username, password, host, port, nonblocking);
		} else
			throw new NamingException("URL should contains address and port");

  }
}
