/*
 * Builds the JMX agent's network endpoints and exposes its own settings as a dynamic MBean. The
 * constructor reads the settings from the ConfigManager, then registers and starts a
 * password-protected HttpAdaptor with an XSLTProcessor, a second HttpAdaptor for image requests,
 * an RMI registry and an RMI connector server, all on one MBeanServer and all using the same user
 * and password. close() stops these again, finding the adaptors by the ObjectNames the constructor
 * gave them. The getters and setters share the fields loaded at construction, and each setter also
 * writes its value back to the config.
 */
package com.evvodex.jmx.management;

import I18N.I18NTools;

import app.config.ConfigManager;

import app.kernel.ListenerSupport;

import mx4j.AbstractDynamicMBean;
import mx4j.tools.adaptor.http.HttpAdaptor;
import mx4j.tools.adaptor.http.XSLTProcessor;
import com.evvodex.Kernel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXPrincipal;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;

public class JmxAgentMBean extends AbstractDynamicMBean {
	static Logger logger = Logger.getLogger("JmxAgentMBean");

	/**
	 * These are the defaults used when the ConfigManager is null; otherwise loadConfig overwrites
	 * them. Ports are kept as strings and parsed only when the adaptors and registry are set up.
	 */
	private String port = "9001";
	private String rmiPort = "9999";
	private String imagePort = "9002";
	private String root = ".";
	private String host = "0.0.0.0";
	/**
	 * The user and password serve both the HTTP basic authorisations and the RMI authenticator.
	 */
	private String user = "system";
	private String password = "8888";

	private MBeanServer server = null;
	private ConfigManager config = null;
	private Registry registry = null;
	private JMXConnectorServer connectorServer = null;

	/**
	 * Every ObjectName the agent registers uses this domain. close and getStartTime rebuild the
	 * names from it, so all of them must use the same string.
	 */
	public static final String JMXAGENT_DOMAIN_NAME = "jmxagent";

	public JmxAgentMBean(MBeanServer mbs, ConfigManager configManager) {
		this.server = mbs;
		try {
			this.config = configManager;
			// This must run before anything below, because every later step reads the fields it
			// fills.
			loadConfig();
			ObjectName on;
			// add HttpAdaptor to agent
			HttpAdaptor adaptor = new HttpAdaptor();
			on = new ObjectName(JMXAGENT_DOMAIN_NAME + ":name=HttpAdaptor");
			server.registerMBean(adaptor, on);
			server.setAttribute(on, new Attribute("Host", host));
			// Integer.valueOf throws NumberFormatException on a non-numeric port. That exception
			// is not among the caught ones, so it leaves the constructor unwrapped, after the
			// adaptor has already been registered.
			server.setAttribute(on, new Attribute("Port", Integer.valueOf(port)));
			server.setAttribute(on, new Attribute("AuthenticationMethod", "basic"));
			server.invoke(on, "addAuthorization", new String[] { user, password }, new String[] { "java.lang.String",
					"java.lang.String" });
			server.invoke(on, "start", null, null);

			// add XSLTProcessor to the httpAdaptor
			XSLTProcessor xsltProcessor = new XSLTProcessor();
			ObjectName xsltProcessorName = new ObjectName(JMXAGENT_DOMAIN_NAME + ":name=XSLTProcessor");
			server.registerMBean(xsltProcessor, xsltProcessorName);
			server.setAttribute(xsltProcessorName, new Attribute("File", root));
			// Linking the processor by name makes the first adaptor render its pages through the
			// XSLTProcessor, whose File attribute was just set to root.
			server.setAttribute(on, new Attribute("ProcessorName", xsltProcessorName));

			// add a second HttpAdaptor that serves the charts: /image?mbean=JvmMonitor|CpuMonitor|MemoryMonitor
			HttpAdaptor imageAdaptor = new HttpAdaptor();
			// Unlike the first adaptor, this one is given its processor and the extra "image"
			// command directly, before registration; ImageCommandProcessor handles the image
			// requests.
			imageAdaptor.setProcessor(new ImageProcessor());
			imageAdaptor.addCommandProcessor("image", new ImageCommandProcessor());
			ObjectName imageOn = new ObjectName(JMXAGENT_DOMAIN_NAME + ":name=ImageAdaptor");
			server.registerMBean(imageAdaptor, imageOn);
			server.setAttribute(imageOn, new Attribute("Host", host));
			server.setAttribute(imageOn, new Attribute("Port", Integer.valueOf(imagePort)));
			server.setAttribute(imageOn, new Attribute("AuthenticationMethod", "basic"));
			server.invoke(imageOn, "addAuthorization", new String[] { user, password }, new String[] {
					"java.lang.String", "java.lang.String" });
			server.invoke(imageOn, "start", null, null);

			if (logger.isDebugEnabled()) {
				logger.debug(I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.URL") + "http://" + host
						+ ":" + port);
			}

			try {
				// If the registry cannot be created, the error is only printed and registry stays
				// null, so close skips unexporting it. The connector is still attempted.
				registry = LocateRegistry.createRegistry(Integer.parseInt(rmiPort));
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			JMXServiceURL url;
			try {
				url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + rmiPort + "/server");
				if (logger.isDebugEnabled()) {
					logger.debug(I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.RmiUrl")
							+ "service:jmx:rmi:///jndi/rmi://" + host + ":" + rmiPort + "/server");
				}
				// The environment carries the authenticator, so every RMI client must present
				// credentials.
				connectorServer = JMXConnectorServerFactory.newJMXConnectorServer(url,
						createConnectorEnvironment(), server);
				connectorServer.start();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (MalformedObjectNameException e) {
			// Every JMX failure during setup is rethrown as IllegalStateException, so the caller
			// receives no agent object. Endpoints started before the failure are not stopped here.
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (InstanceAlreadyExistsException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (MBeanRegistrationException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (NotCompliantMBeanException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (InstanceNotFoundException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (AttributeNotFoundException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (InvalidAttributeValueException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (MBeanException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		} catch (ReflectionException e) {
			throw new IllegalStateException("JMX agent initialisation failed", e);
		}
	}

	/**
	 * Stops the HttpAdaptors, the RMI connector and the registry the constructor started.
	 */
	public void close() throws Exception {
		// Both adaptors are stopped by name through the server. If either name is not registered,
		// this throws before the connector and registry are handled.
		server.invoke(new ObjectName(JMXAGENT_DOMAIN_NAME + ":name=HttpAdaptor"), "stop", null, null);
		server.invoke(new ObjectName(JMXAGENT_DOMAIN_NAME + ":name=ImageAdaptor"), "stop", null, null);
		if (connectorServer != null)
			connectorServer.stop();
		if (registry != null)
			UnicastRemoteObject.unexportObject(registry, true);
	}

	/**
	 * The authenticator reads user and password at each login. Values changed by setUser or
	 * setPassword therefore apply to new RMI connections, while the HTTP adaptors keep the
	 * authorisation added in the constructor.
	 */
	private Map<String, Object> createConnectorEnvironment() {
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(JMXConnectorServer.AUTHENTICATOR, new JMXAuthenticator() {
			public Subject authenticate(Object credentials) {
				// Clients must send a String array of exactly two elements, user first and
				// password second. Anything else, including null, is rejected with a
				// SecurityException.
				if (!(credentials instanceof String[])) {
					throw new SecurityException("Credentials required");
				}
				String[] pair = (String[]) credentials;
				if (pair.length != 2 || pair[0] == null || pair[1] == null || !pair[0].equals(user)
						|| !pair[1].equals(password)) {
					throw new SecurityException("Invalid credentials");
				}
				// The returned Subject is read-only and holds one JMXPrincipal named after the
				// user, with empty credential sets.
				return new Subject(true, Collections.singleton(new JMXPrincipal(pair[0])),
						Collections.emptySet(), Collections.emptySet());
			}
		});
		return env;
	}

	private void loadConfig() {
		try {
			// Without a ConfigManager, the field defaults stay in effect.
			if (config == null) {
				return;
			}
			port = config.query("jmxservice", "httpport");
			rmiPort = config.query("jmxservice", "rmiport");
			imagePort = config.query("jmxservice", "imageport");
			root = config.query("jmxservice", "root");

			host = config.query("jmxservice", "bindaddress");
			user = config.query("jmxservice", "user");
			password = config.query("jmxservice", "password");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get port for the HttpAdaptor
	 */
	public String getPort() {
		return this.port;
	}

	/**
	 * Set port for the HttpAdaptor
	 */
	public void setPort(String port) {
		try {
			// Only the stored config and this field change; the running HttpAdaptor keeps the port
			// it was started with. A null config or a failed update is only printed, and the field
			// is still set.
			config.update("httpport", "jmxservice", port);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.port = port;
	}

	/**
	 * Get root for the XSLTProcessor
	 */
	public String getRoot() {
		return this.root;
	}

	/**
	 * Set root for the XSLTProcessor
	 */
	public void setRoot(String root) {
		try {
			config.update("root", "jmxservice", root);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.root = root;
	}

	/**
	 * Get host for the HttpAdaptor
	 */
	public String getHost() {
		return this.host;
	}

	/**
	 * Set host for the HttpAdaptor
	 */
	public void setHost(String host) {
		try {
			// As with the other setters, the running adaptors and connector are not rebound to the
			// new address.
			config.update("bindaddress", "jmxservice", host);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.host = host;
	}

	/**
	 * Get user for the HttpAdaptor
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * Set user for the HttpAdaptor
	 */
	public void setUser(String user) {
		try {
			config.update("user", "jmxservice", user);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.user = user;
	}

	/**
	 * Get password for the HttpAdaptor
	 */
	public String getPassword() {
		return this.password;
	}

	/**
	 * Set password for the HttpAdaptor
	 */
	public void setPassword(String password) {
		try {
			// The RMI login changes at once through the authenticator, but the HTTP adaptors keep
			// the password given at construction.
			config.update("password", "jmxservice", password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.password = password;
	}

	/**
	 * Get the start time of the HttpAdaptor
	 */
	public String getStartTime() throws Exception {
		if (server == null) {
			return null;
		}
		ObjectName on = new ObjectName(JMXAGENT_DOMAIN_NAME + ":name=HttpAdaptor");
		// StartDate is read from the first adaptor's MBean and formatted as year-month-day with a
		// 24-hour time. A new SimpleDateFormat on each call means no formatter is shared between
		// threads.
		Date d = (Date) server.getAttribute(on, "StartDate");
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/**
	 * Signal start to the kernel manager
	 */
	public void start() throws Exception {
		// This only notifies the listeners of the kernel$mgr service; it does not start the
		// adaptors, which the constructor already started. The cast fails if that service is not a
		// ListenerSupport.
		ListenerSupport manager = (ListenerSupport) (Kernel.getInstance().getService("kernel$mgr"));
		manager.notifyListeners(true);
	}

	/**
	 * Signal stop to the kernel manager
	 */
	public void stop() {
		// This passes false where start passes true. The adaptors keep running until close is
		// called.
		ListenerSupport manager = (ListenerSupport) (Kernel.getInstance().getService("kernel$mgr"));
		manager.notifyListeners(false);
	}

	protected String getMBeanDescription() {
		return I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.MBeanDescription");
	}

	protected MBeanAttributeInfo[] createMBeanAttributeInfo() {
		// Each name matches a getter or setter suffix, for example Port with getPort and setPort.
		// Host is listed as read-only, and Root is not listed at all.
		return new MBeanAttributeInfo[] {
				new MBeanAttributeInfo("StartTime", "java.lang.String",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.startTime"), true, false,
						false),
				new MBeanAttributeInfo("Host", "java.lang.String",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.clientIpHost"), true, false,
						false),
				new MBeanAttributeInfo("Port", "java.lang.String",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.httpPort"), true, true,
						false),
				new MBeanAttributeInfo("User", "java.lang.String",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.userName"), true, true, false),
				new MBeanAttributeInfo("Password", "java.lang.String",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.userPassword"), true,
						true, false) };
	}

	protected MBeanOperationInfo[] createMBeanOperationInfo() {
		// Both operations take no parameters and return void, matching the public start and stop
		// methods.
		return new MBeanOperationInfo[] {
				new MBeanOperationInfo("start",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.start"),
						new MBeanParameterInfo[] {}, "void", MBeanOperationInfo.ACTION),
				new MBeanOperationInfo("stop",
						I18NTools.getString("com.evvodex.jmx.management", "JmxAgentMBean.stop"),
						new MBeanParameterInfo[] {}, "void", MBeanOperationInfo.ACTION) };
	}
}
