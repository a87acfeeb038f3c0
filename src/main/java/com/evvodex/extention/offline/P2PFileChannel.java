package com.evvodex.extention.offline;

import com.evvodex.extention.p2pfile.FileSocket;
import com.evvodex.extention.p2pfile.FileSocketFactory;
import com.evvodex.extention.p2pfile.P2PFileException;
import com.evvodex.extention.p2pfile.P2PFileFactory;

import java.io.IOException;
import java.net.InetAddress;

/**
 * The service side of a file transfer: it listens on a free port of the service's address, which
 * the reply tells the client, and sends or receives one file over the connection the client opens.
 */
public class P2PFileChannel {
	static int TIMEOUT = 30000;

	private FileSocket socket;

	public P2PFileChannel(InetAddress address) throws IOException {
		socket = FileSocketFactory.createFileSocketPASV(address);
	}

	public int getLocalPort() {
		return socket.getLocalPort();
	}

	/**
	 * Sends the file from offset on; true when it was sent to its end.
	 */
	public boolean sendFileFrom(String path, long offset) throws IOException, ChannelException {
		try {
			return P2PFileFactory.createFileSender(socket, TIMEOUT).send(path, offset);
		} catch (P2PFileException e) {
			throw new ChannelException(e.getMessage());
		}
	}

	/**
	 * Receives the file into path.TF!, resuming a partial one, and renames it to path when all
	 * length bytes are there.
	 */
	public boolean receiveFile(String path, long length) throws IOException, ChannelException {
		try {
			return P2PFileFactory.createFileReceiver(socket, TIMEOUT).receive(path, length, null);
		} catch (P2PFileException e) {
			throw new ChannelException(e.getMessage());
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}
