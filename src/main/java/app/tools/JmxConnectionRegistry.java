/*
 * Keeps JMX connections in static maps keyed by a context name. connect opens a connector for the
 * URL, stores its connection, replaces and closes any earlier connector for that name.
 * getConnection looks up the stored connection.
 */
package app.tools;

import java.io.IOException;
import java.util.HashMap;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

public class JmxConnectionRegistry {
	
	/**
	 * getConnection returns null for a name that was never connected.
	 */
	static HashMap connections = new HashMap();
	
	/**
	 * Maps each context name to the connector that backs its current connection.
	 */
	private static HashMap connectors = new HashMap();
	
	public static void connect(String contextName, String jmxUrl) {
		MBeanServerConnection connection = null;
		try {
			JMXServiceURL url = new JMXServiceURL(jmxUrl);
			JMXConnector jmxc = JMXConnectorFactory.connect(url, null);
			connection = jmxc.getMBeanServerConnection();
			connections.put(contextName, connection);
			// The old connector is closed only after the new connection is stored, so the name
			// keeps an entry while it is replaced.
			JMXConnector previous = (JMXConnector) connectors.put(contextName, jmxc);
			if (previous != null) {
				previous.close();
			}
		} catch(IOException ioEx) {
			ioEx.printStackTrace();
		}
	}
	
	public static MBeanServerConnection getConnection(String contextName) {
		return ((MBeanServerConnection)JmxConnectionRegistry.connections.get(contextName));
	}
	
}
