package connection;

import app.core.CountingDataInput;
import app.endpoint.EndpointConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A connection wrapping a socket. Host and port queries are delegated to the
 * socket, while {@link #getInputStream()} and {@link #getOutputStream()}
 * return counting streams over the socket's streams.
 * 
 */
public class BlockingConnection extends Connection2  {

	private static final int DEFAULT_BUFFER_SIZE = 8192;
	
	Socket socket;

	InputStream input;

	OutputStream output;

	int bufferSize;

	/**
	 * Creates a new connection wrapping the given socket
	 * 
	 * @param socket a connected socket
	 * @throws IOException in case socket has not been connected or I/O
	 *             operations fail on it
	 */
	public BlockingConnection(Socket socket) throws IOException {
		this.socket = socket;
		input = new CountingDataInput(new DataInputStream(socket.getInputStream()));
		bufferSize = 0;
		try {
			bufferSize = socket.getSendBufferSize();
			if (bufferSize <= 0) bufferSize = DEFAULT_BUFFER_SIZE;
		} catch (Exception e) {
			bufferSize = DEFAULT_BUFFER_SIZE;
		}

		output = new CountingOutputStream(socket.getOutputStream(), bufferSize);
	}

	public void setConfig( EndpointConfig config ) {
		super.setConfig( config );
	}

	public Socket getSocket() {
		return socket;
	}
	
	public String getHostName2() {
		return socket.getInetAddress().getHostName();
	}

	public String getHostAddress2() {
		return socket.getInetAddress().getHostAddress();
	}

	public int getPort2() {
		return socket.getPort();
	}

	public InputStream getInputStream() {
		return input;
	}

	public OutputStream getOutputStream() {
		return output;
	}

	public ByteCounter getInputChannel() {
		return (ByteCounter)input;
	}

	public ByteCounter getOutputChannel() {
		return (ByteCounter)output;
	}
	
	public String getTransport() {
		return BLOCKING;
	}

	public void stop() {
		if(isStopped()) return;
		super.stop();
		try {
			socket.close();
		} catch (Exception e) {
		}
	}
}
