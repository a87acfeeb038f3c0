/*
 * Makes client and server sockets over SSL from the JVM's default SSL factories, then narrows each
 * one to a single enabled cipher suite whose name contains "_anon_". Client sockets connect either
 * straight to the target or, when the HttpTunnelConfig singleton is enabled and its shouldProxy
 * accepts the host, through a plain connection to the proxy that tunnel then wraps in SSL. Every
 * client method sleeps one second before returning, while server methods return at once. The
 * overloads with buffer sizes compare the java.version property with "1.4" to choose between
 * setting sizes before connecting or after. The class has no fields, so each call reads the
 * configuration singleton again.
 */
package com.evvodex.net.sf;

import com.evvodex.net.HttpTunnelConfig;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class JSSESocketFactory implements SocketFactory, Serializable {
	/**
	 * Looks up the JVM-wide default client factory on every call without caching it, so each
	 * socket uses whatever default SSL context is in place at that moment.
	 */
	private static javax.net.ssl.SSLSocketFactory getSSLSocketFactory() {
		return (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory
				.getDefault();
	}

	/**
	 * The declared return type is the base ServerSocketFactory, so every caller casts the socket
	 * it creates to SSLServerSocket before touching cipher suites.
	 */
	private static javax.net.ServerSocketFactory getServerSocketFactory() {
		return (javax.net.ssl.SSLServerSocketFactory) javax.net.ssl.SSLServerSocketFactory
				.getDefault();
	}

	/**
	 * Asks the proxy that connection is connected to for a tunnel to host:port and wraps it in
	 * SSL; on failure the connection is closed before the exception goes on.
	 */
	private static javax.net.ssl.SSLSocket tunnel(Socket connection, String host, int port)
			throws IOException {
		try {
			HttpTunnelConfig.getInstance().establishTunnel(host, port,
					connection.getInputStream(), connection.getOutputStream());
			// With autoClose true, closing the returned SSL socket also closes connection. Host
			// and port name the target, not the proxy, and the handshake only starts on first I/O
			// or on startHandshake.
			return (javax.net.ssl.SSLSocket) getSSLSocketFactory()
					.createSocket(connection, host, port, true);
		} catch (IOException e) {
			// Closing here keeps the proxy connection from leaking, since the caller never gets a
			// reference to it.
			connection.close();
			throw e;
		}
	}

	/**
	 * Scans in the order the provider lists its suites and returns the first name containing
	 * "_anon_". For {"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DH_anon_WITH_AES_128_CBC_SHA"} it
	 * returns the second; for an empty array or no match it returns null.
	 */
	private static String pickAnonCipherSuite(String[] supported) {
		String chosen = null;
		for (int i = 0; i < supported.length; i++) {

			if (supported[i].indexOf("_anon_") != -1) {
				chosen = supported[i];
				break;
			}

		}

		return chosen;

	}

	public Socket createSocket(String host, int port)
			throws UnknownHostException, IOException {
		javax.net.ssl.SSLSocket result = null;
		// Both checks read the singleton at call time, so a configuration change affects the next
		// socket made.
		if (HttpTunnelConfig.getInstance().isEnabled()
				&& HttpTunnelConfig.getInstance().shouldProxy(host)) {
			// The constructor connects to the proxy right away; the SSL layer goes on top only
			// after tunnel has set up the route.
			java.net.Socket connection = new java.net.Socket(HttpTunnelConfig
					.getInstance().getProxyHost(), HttpTunnelConfig
					.getInstance().getProxyPort());
			result = tunnel(connection, host, port);
		} else {
			result = (javax.net.ssl.SSLSocket) getSSLSocketFactory()
					.createSocket(host, port);
		}
		// restrict the socket to a single anonymous cipher suite
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		// No I/O has happened yet, so this single suite is already in force when the first
		// handshake runs.
		result.setEnabledCipherSuites(new String[] { cipherSuite });

		// Any exception from sleep, an interrupt included, is swallowed, and the socket is still
		// returned.
		try {
			// pause before handing the socket out
			java.lang.Thread.sleep(1000);
		} catch (Exception ex) {
			// discard
		}
		return result;
	}

	public Socket createSocket(InetAddress host, int port)
			throws UnknownHostException, IOException {
		javax.net.ssl.SSLSocket result = null;
		// getHostName may do a reverse lookup for an address built from a literal; the resulting
		// name drives both the proxy decision and the tunnel target.
		if (HttpTunnelConfig.getInstance().isEnabled()
				&& HttpTunnelConfig.getInstance().shouldProxy(
						host.getHostName())) {
			java.net.Socket connection = new java.net.Socket(HttpTunnelConfig
					.getInstance().getProxyHost(), HttpTunnelConfig
					.getInstance().getProxyPort());
			result = tunnel(connection, host.getHostName(), port);
		} else {
			// The direct path connects to the given address without resolving any name.
			result = (javax.net.ssl.SSLSocket) getSSLSocketFactory()
					.createSocket(host, port);
		}
		// restrict the socket to a single anonymous cipher suite
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		try {
			// pause before handing the socket out
			java.lang.Thread.sleep(1000);
		} catch (Exception ex) {
			// discard
		}
		return result;
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		// Only the cipher suite is changed after the default factory binds the socket; unlike the
		// client methods there is no pause.
		javax.net.ssl.SSLServerSocket result = (javax.net.ssl.SSLServerSocket) getServerSocketFactory()
				.createServerSocket(port);
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		return result;
	}

	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		javax.net.ssl.SSLServerSocket result = (javax.net.ssl.SSLServerSocket) getServerSocketFactory()
				.createServerSocket(port, backlog);
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		return result;
	}

	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress address) throws IOException {
		javax.net.ssl.SSLServerSocket result = (javax.net.ssl.SSLServerSocket) getServerSocketFactory()
				.createServerSocket(port, backlog, address);
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		return result;
	}

	public Socket createSocket(String host, int port, int sendBuf, int recvBuf)
			throws UnknownHostException, IOException, SocketException {
		javax.net.ssl.SSLSocket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		// The comparison is lexicographic on strings. "1.8.0_292" passes because '8' sorts after
		// '4', "11.0.2" passes because '1' sorts after '.', and "1.3.1" fails because '3' sorts
		// before '4'.
		if (javaVer.compareTo(reqVer) >= 0) {
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(host)) {
				// Left unconnected so that buffer sizes can go on the proxy connection before
				// connect, which the SSL layer then wraps.
				java.net.Socket connection = new java.net.Socket();
				// Zero or a negative size keeps the system default; passing such a value to the
				// setter would throw IllegalArgumentException.
				if (sendBuf > 0)
					connection.setSendBufferSize(sendBuf);
				if (recvBuf > 0)
					connection.setReceiveBufferSize(recvBuf);
				connection.connect(new java.net.InetSocketAddress(
						HttpTunnelConfig.getInstance().getProxyHost(),
						HttpTunnelConfig.getInstance().getProxyPort()));
				result = tunnel(connection, host, port);
			} else {
				// An unconnected SSL socket, so the sizes can be set on it before connect.
				result = (javax.net.ssl.SSLSocket) getSSLSocketFactory()
						.createSocket();
				if (sendBuf > 0)
					result.setSendBufferSize(sendBuf);
				if (recvBuf > 0)
					result.setReceiveBufferSize(recvBuf);
				result.connect(new java.net.InetSocketAddress(host, port));
			}
		} else {
			// Each constructor here connects at once, so the sizes can only be set after the
			// connection exists.
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(host)) {
				java.net.Socket connection = new java.net.Socket(HttpTunnelConfig
						.getInstance().getProxyHost(), HttpTunnelConfig
						.getInstance().getProxyPort());
				result = tunnel(connection, host, port);
			} else {
				result = (javax.net.ssl.SSLSocket) getSSLSocketFactory().createSocket(host,
						port);
			}
			// On the tunnel path these sizes go on the SSL socket layered over connection, not on
			// connection itself.
			if (sendBuf > 0)
				result.setSendBufferSize(sendBuf);
			if (recvBuf > 0)
				result.setReceiveBufferSize(recvBuf);
		}
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		try {
			// pause before handing the socket out
			java.lang.Thread.sleep(1000);
		} catch (Exception ex) {
			// discard
		}
		return result;
	}

	public Socket createSocket(InetAddress host, int port, int sendBuf,
			int recvBuf) throws UnknownHostException, IOException,
			SocketException {
		javax.net.ssl.SSLSocket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		// Same flow as the String overload; only the proxy decision and the tunnel target use
		// host.getHostName().
		if (javaVer.compareTo(reqVer) >= 0) {
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(
							host.getHostName())) {
				java.net.Socket connection = new java.net.Socket();
				if (sendBuf > 0)
					connection.setSendBufferSize(sendBuf);
				if (recvBuf > 0)
					connection.setReceiveBufferSize(recvBuf);
				connection.connect(new java.net.InetSocketAddress(
						HttpTunnelConfig.getInstance().getProxyHost(),
						HttpTunnelConfig.getInstance().getProxyPort()));
				result = tunnel(connection, host.getHostName(), port);
			} else {
				result = (javax.net.ssl.SSLSocket) getSSLSocketFactory()
						.createSocket();
				if (sendBuf > 0)
					result.setSendBufferSize(sendBuf);
				if (recvBuf > 0)
					result.setReceiveBufferSize(recvBuf);
				result.connect(new java.net.InetSocketAddress(host, port));
			}
		} else {
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(
							host.getHostName())) {
				java.net.Socket connection = new java.net.Socket(HttpTunnelConfig
						.getInstance().getProxyHost(), HttpTunnelConfig
						.getInstance().getProxyPort());
				result = tunnel(connection, host.getHostName(), port);
			} else {
				result = (javax.net.ssl.SSLSocket) getSSLSocketFactory().createSocket(host,
						port);
			}
			if (sendBuf > 0)
				result.setSendBufferSize(sendBuf);
			if (recvBuf > 0)
				result.setReceiveBufferSize(recvBuf);
		}
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		try {
			// pause before handing the socket out
			java.lang.Thread.sleep(1000);
		} catch (Exception ex) {
			// discard
		}
		return result;
	}

	public ServerSocket createServerSocket(int port, int backlog, int recvBuf)
			throws IOException, SocketException, UnknownHostException {
		javax.net.ssl.SSLServerSocket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		if (javaVer.compareTo(reqVer) >= 0) {
			// Created unbound so the receive buffer can be set before bind, which is when it takes
			// effect for sockets returned by accept.
			result = (javax.net.ssl.SSLServerSocket) getServerSocketFactory()
					.createServerSocket();
			try {
				if (recvBuf > 0)
					result.setReceiveBufferSize(recvBuf);
				// bind to the local host address
				result.bind(new java.net.InetSocketAddress(InetAddress
						.getLocalHost(), port), backlog);
			} catch (IOException e) {
				// Closing the unbound socket before rethrowing keeps a failed bind or lookup from
				// leaking it.
				result.close();
				throw e;
			}

		} else {
			// This constructor binds to the wildcard address, not the local host address, and
			// recvBuf is not used on this path.
			result = (javax.net.ssl.SSLServerSocket) getServerSocketFactory()
					.createServerSocket(port, backlog);
		}
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		return result;
	}

	public ServerSocket createServerSocket(
        int port, int backlog, InetAddress address, int recvBuf)
    	    throws IOException, SocketException
	{
		javax.net.ssl.SSLServerSocket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		if (javaVer.compareTo(reqVer) >= 0) {
			result = 
                (javax.net.ssl.SSLServerSocket) 
                    getServerSocketFactory().createServerSocket();
			try {
				if (recvBuf > 0)
					result.setReceiveBufferSize(recvBuf);
				// A null address gives a wildcard InetSocketAddress, so the socket then listens on
				// all local interfaces.
				result.bind(
                    new java.net.InetSocketAddress(address, port), backlog);
			} catch (IOException e) {
				result.close();
				throw e;
			}

		} else {
			result = 
                (javax.net.ssl.SSLServerSocket) 
                    getServerSocketFactory().createServerSocket(
                        port, backlog, address);
		}
		String cipherSuite = pickAnonCipherSuite(result
				.getSupportedCipherSuites());
		result.setEnabledCipherSuites(new String[] { cipherSuite });
		return result;
	}
}
