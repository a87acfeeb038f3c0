/*
 * Holds the user name, password, host, port and scheme that UrlParser extracts from a provider
 * URL; the constructor turns the nonblock flag into the scheme string, "jmp" when true and "jmps"
 * otherwise.
 */
package com.evvodex.naming;

import java.io.Serializable;

public class ConnectionInfo implements Serializable {
	final String jmpScheme="jmp";
	final String jmpsScheme="jmps";
	
	String username;
	String password;
	String host;
	int port;
	String scheme;
	
	protected ConnectionInfo(String u,String p,String h,int pt,boolean nonblock){
		username=u;
		password=p;
		host=h;
		port=pt;
		if (nonblock)
		    scheme=jmpScheme;
		else
		    scheme=jmpsScheme;
		
	}
	
	public String getUsername(){
		return username;
	}
	
	public String getPassword(){
		return password;
	}
	
	public String getHost(){
		return host;
	}
	
	public int getPort(){
		return port;
	}
	
	public String getScheme(){
		return scheme;
	}

}
