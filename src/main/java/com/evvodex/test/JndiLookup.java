/*
 * Looks up objects by name through a JNDI context that is built fresh on every call, with a fixed
 * context factory class and provider URL, and closes that context before returning the object. It
 * also wraps process exit and offers a console wait that reads standard input until q or Q or end
 * of input. The static fields context and qResource are shared by all callers and overwritten on
 * each lookup.
 */
package com.evvodex.test;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * 以程序hardcode的方式实现的JNDI服务<br>
 */
public class JndiLookup {
	public final static String queueConnectionFactoryName = "QueueConnectionFactory";

	public final static String topicConnectionFactoryName = "TopicConnectionFactory";

	// 链接上下文
	private static Context context = null;

	private static Object qResource = null;

	// 一个简单的JNDI发现的实现
	public static Object lookup(String qname) throws NamingException {
		try {
			
			Hashtable env = new Hashtable();
			env.put(Context.INITIAL_CONTEXT_FACTORY,"com.evvodex.naming.ILINKContextFactoryImpl");
			
			env.put(Context.PROVIDER_URL, "jmp://localhost:1111");

			// A new InitialContext is created on each call, so no connection to the naming
			// provider is kept between lookups.
			context = new InitialContext(env);
			
		} catch (NamingException ne) {
			System.out.println("Could not create JNDI context: "
					+ ne.toString());
			throw ne;
		}

		try {
			qResource = context.lookup(qname);
		} catch (NamingException ne) {
			System.out.println("JNDI lookup failed: " + ne.toString());
			System.out.println();
			throw ne;
		} finally {
			// Runs on success and on lookup failure, so the context is closed either way; the
			// found object was already stored in qResource before this point.
			context.close();
		}

		return (qResource);
	}

	
	public static void exit(int result) {
		System.exit(result);
	}

	// 用console作为一个流读，直到输入q或Q
	public static int waitForQuit() {
		InputStreamReader stream = new InputStreamReader(System.in);
		char charred = 0;
		int result = 0;
		while (charred != 'q' && charred != 'Q') {
			try {
				int read = stream.read();
				// read() returns -1 at end of input, which leaves the loop without a q and keeps
				// result at 0.
				if (read == -1) {
					break;
				}
				charred = (char) read;
			} catch (IOException ex) {
				System.out.println("I/O exception: " + ex.toString());
				// An I/O error marks the result as 1 but the loop keeps reading, so the method
				// still returns only on q, Q or end of input.
				result = 1;
			}
		}

		return (result);
	}
}
