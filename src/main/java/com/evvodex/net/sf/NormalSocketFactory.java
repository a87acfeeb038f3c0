/*
 * Makes plain TCP client and server sockets with the same choices as the SSL factory: either
 * connect directly, or connect to the HttpTunnelConfig proxy and call tunnel on it. On the proxy
 * path the caller gets the proxy socket itself, so after establishTunnel its streams carry the
 * target's traffic. Buffer-size overloads compare the java.version string with "1.4" to set sizes
 * before or after connecting. No cipher restriction or pause applies, and the class has no fields.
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

public class NormalSocketFactory implements SocketFactory, Serializable {
	/**
	 * Asks the proxy that socket is connected to for a tunnel to host:port; on failure the socket
	 * is closed before the exception goes on.
	 */
	private static void tunnel(Socket socket, String host, int port) throws IOException {
		try {
			HttpTunnelConfig.getInstance().establishTunnel(host, port,
					socket.getInputStream(), socket.getOutputStream());
		} catch (IOException e) {
			// The caller never receives this socket when the tunnel fails, so it is closed here to
			// avoid leaking it.
			socket.close();
			throw e;
		}
	}

	public Socket createSocket(String host, int port)
			throws UnknownHostException, IOException {
		java.net.Socket result = null;
		if (HttpTunnelConfig.getInstance().isEnabled()
				&& HttpTunnelConfig.getInstance().shouldProxy(host)) {
			// The constructor connects to the proxy; this same socket is returned once tunnel
			// succeeds.
			result = new java.net.Socket(HttpTunnelConfig.getInstance()
					.getProxyHost(), HttpTunnelConfig.getInstance()
					.getProxyPort());
			tunnel(result, host, port);
		} else {
			result = new java.net.Socket(host, port);
		}
		return result;
	}

	public Socket createSocket(InetAddress host, int port)
			throws UnknownHostException, IOException {
		java.net.Socket result = null;
		if (HttpTunnelConfig.getInstance().isEnabled()
				&& HttpTunnelConfig.getInstance().shouldProxy(
						host.getHostName())) {
			// getHostName may need a reverse lookup; the name is used for both shouldProxy and the
			// tunnel target.
			result = new java.net.Socket(HttpTunnelConfig.getInstance()
					.getProxyHost(), HttpTunnelConfig.getInstance()
					.getProxyPort());
			tunnel(result, host.getHostName(), port);
		} else {
			result = new java.net.Socket(host, port);
		}
		return result;
	}

	public ServerSocket createServerSocket(int port) throws IOException {
		return new java.net.ServerSocket(port);
	}

	public ServerSocket createServerSocket(int port, int backlog)
			throws IOException {
		return new java.net.ServerSocket(port, backlog);
	}

	public ServerSocket createServerSocket(int port, int backlog,
			InetAddress address) throws IOException {
		// A null address makes the server socket accept on all local addresses.
		return new java.net.ServerSocket(port, backlog,
				address);
	}

	public Socket createSocket(String host, int port, int sendBuf, int recvBuf)
			throws UnknownHostException, IOException, SocketException {
		java.net.Socket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		// Lexicographic string comparison: "1.8.0_292" and "11.0.2" pass, while "1.3.1" fails on
		// '3' < '4'.
		if (javaVer.compareTo(reqVer) >= 0) {
			// Unlike the SSL factory, sizes go on this one socket before connect on both the proxy
			// and the direct path. Non-positive values keep the defaults.
			result = new java.net.Socket();
			if (sendBuf > 0)
				result.setSendBufferSize(sendBuf);
			if (recvBuf > 0)
				result.setReceiveBufferSize(recvBuf);
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(host)) {
				result.connect(new java.net.InetSocketAddress(HttpTunnelConfig
						.getInstance().getProxyHost(), HttpTunnelConfig
						.getInstance().getProxyPort()));
				tunnel(result, host, port);
			} else {
				result.connect(new java.net.InetSocketAddress(host, port));
			}
		} else {
			// The constructors connect at once, so the sizes below apply only after connecting.
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(host)) {
				result = new java.net.Socket(HttpTunnelConfig.getInstance()
						.getProxyHost(), HttpTunnelConfig.getInstance()
						.getProxyPort());
				tunnel(result, host, port);
			} else {
				result = new java.net.Socket(host, port);
			}
			if (sendBuf > 0)
				result.setSendBufferSize(sendBuf);
			if (recvBuf > 0)
				result.setReceiveBufferSize(recvBuf);
		}
		return result;
	}

	public Socket createSocket(InetAddress host, int port, int sendBuf,
			int recvBuf) throws UnknownHostException, IOException,
			SocketException {
		java.net.Socket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		if (javaVer.compareTo(reqVer) >= 0) {
			result = new java.net.Socket();
			if (sendBuf > 0)
				result.setSendBufferSize(sendBuf);
			if (recvBuf > 0)
				result.setReceiveBufferSize(recvBuf);
			// Same as the String overload, with the host name used for the proxy decision and the
			// tunnel.
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(
							host.getHostName())) {
				result.connect(new java.net.InetSocketAddress(HttpTunnelConfig
						.getInstance().getProxyHost(), HttpTunnelConfig
						.getInstance().getProxyPort()));
				tunnel(result, host.getHostName(), port);
			} else {
				result.connect(new java.net.InetSocketAddress(host, port));
			}
		} else {
			if (HttpTunnelConfig.getInstance().isEnabled()
					&& HttpTunnelConfig.getInstance().shouldProxy(
							host.getHostName())) {
				result = new java.net.Socket(HttpTunnelConfig.getInstance()
						.getProxyHost(), HttpTunnelConfig.getInstance()
						.getProxyPort());
				tunnel(result, host.getHostName(), port);
			} else {
				result = new java.net.Socket(host, port);
			}
			if (sendBuf > 0)
				result.setSendBufferSize(sendBuf);
			if (recvBuf > 0)
				result.setReceiveBufferSize(recvBuf);
		}
		return result;
	}

	public ServerSocket createServerSocket(int port, int backlog, int recvBuf)
			throws IOException, SocketException, UnknownHostException {
		java.net.ServerSocket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		if (javaVer.compareTo(reqVer) >= 0) {
			// Created unbound so the receive size set before bind is used for accepted sockets.
			result = new java.net.ServerSocket();
			try {
				if (recvBuf > 0)
					result.setReceiveBufferSize(recvBuf);
				// bind to the local host address
				result.bind(new java.net.InetSocketAddress(InetAddress
						.getLocalHost(), port), backlog);
			} catch (IOException e) {
				// Closing before rethrowing keeps a socket that failed to bind from being leaked.
				result.close();
				throw e;
			}
		} else {
			result = new java.net.ServerSocket(port, backlog);
		}
		return result;
	}

	public ServerSocket createServerSocket(
        int port, int backlog, InetAddress address, int recvBuf)
		throws IOException, SocketException
	{
		java.net.ServerSocket result = null;
		String reqVer = "1.4";
		String javaVer = System.getProperty("java.version");
		if (javaVer.compareTo(reqVer) >= 0) {
			result = new java.net.ServerSocket();
			try {
				if (recvBuf > 0)
					result.setReceiveBufferSize(recvBuf);
				// A null address yields the wildcard address, as the three-argument constructor
				// does.
				result.bind(new java.net.InetSocketAddress(address, port), backlog);
			} catch (IOException e) {
				result.close();
				throw e;
			}
		} else {
			result = new java.net.ServerSocket(port, backlog, address);
		}
		return result;
	}
}
