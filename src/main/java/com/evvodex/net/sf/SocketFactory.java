/*
 * Defines the client and server socket creation calls that the plain and SSL factories implement,
 * so a caller can switch transport by choosing the factory. The host can be a name or an
 * InetAddress.
 */
package com.evvodex.net.sf;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public interface SocketFactory {
	Socket createSocket(String host, int port)
			throws UnknownHostException, IOException;

	Socket createSocket(InetAddress host, int port)
			throws UnknownHostException, IOException;

	ServerSocket createServerSocket(int port) throws IOException;

	ServerSocket createServerSocket(int port, int backlog) throws IOException;

	ServerSocket createServerSocket(int port, int backlog, InetAddress address)
			throws IOException;

	/**
	 * In both implementations a non-positive sendBuf or recvBuf leaves the system default in
	 * place.
	 */
	Socket createSocket(String host, int port, int sendBuf, int recvBuf)
			throws UnknownHostException, IOException, SocketException;

	Socket createSocket(InetAddress host, int port, int sendBuf, int recvBuf)
			throws UnknownHostException, IOException, SocketException;

	/**
	 * Both implementations bind to the InetAddress.getLocalHost address on the 1.4-or-later path,
	 * not to every interface.
	 */
	ServerSocket createServerSocket(int port, int backlog, int recvBuf)
			throws IOException, SocketException, UnknownHostException;

	ServerSocket createServerSocket(
        int port, int backlog, InetAddress address, int recvBuf)
		throws IOException, SocketException;
}
