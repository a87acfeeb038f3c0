package connection;

import app.endpoint.EndpointConfig;
import listeners.ProtocolHandler;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Abstract definition of a Connection with a client. This class abstracts the
 * definition of the client and makes it transparent to the rest of the server.
 */
public abstract class Connection2 {

	/**
	 * Constants with connection transport types
	 */
	public static final String BLOCKING = "blocking";

	public static final String NON_BLOCKING = "nonblocking";

	public static final String MULTICAST = "multicast";
	
	long creationTime;

	EndpointConfig config = null;

	Object attachment = null;

	ProtocolHandler listener;

	Flusher reader;

	boolean closed = false;

	boolean stopped = false;

	protected Connection2() {
		creationTime = System.currentTimeMillis();
	}

	public void setHandler( ProtocolHandler listener ) {
		this.listener = listener;
	}

	/**
	 * Sets configuration object associated to the connection
	 * 
	 * @param config Configuration
	 */
	public void setConfig( EndpointConfig config ) {
		this.config = config;
	}

	/**
	 * Gets configuration object associated to the connection
	 * 
	 * @return Configuration
	 */
	public EndpointConfig getConfig() {
		return config;
	}

	/**
	 * Sets the attachment for this connection
	 */
	public void setAttachment( Object attachment ) {
		this.attachment = attachment;
	}

	/**
	 * Gets the attachment for this connection
	 */
	public Object getAttachment() {
		return attachment;
	}

	/**
	 * Gets client host name
	 * 
	 * @return String host name
	 */
	public abstract String getHostName2();

	/**
	 * Gets client host address
	 * 
	 * @return String host address
	 */
	public abstract String getHostAddress2();

	/**
	 * Get client port number
	 * 
	 * @return int port number
	 */
	public abstract int getPort2();

	/**
	 * Registers the reader for this connection
	 */
	public void setReader( Flusher reader ) {
		this.reader = reader;
	}

	/**
	 * Retrieves the reader for this connection
	 */
	public Flusher getReader() {
		return reader;
	}

	/**
	 * Gets an input stream
	 * 
	 * @return InputStream for reading data from the client
	 */
	public abstract InputStream getInputStream();

	/**
	 * Gets an output stream
	 * 
	 * @return OutputStream for sending data to the client
	 */
	public abstract OutputStream getOutputStream();

	/**
	 * Gets the channel associated to the initial InputStream
	 */
	public abstract ByteCounter getInputChannel();
	
	/**
	 * Gets the channel associated to the initial OutputStream
	 */
	public abstract ByteCounter getOutputChannel();

	/**
	 * One of the values BLOCKING, NON_BLOCKING or MULTICAST
	 * 
	 * @return the transport name
	 */
	public abstract String getTransport();

	/**
	 * @return long milliseconds when connection was initated
	 */
	public long getCreationTime() {
		return creationTime;
	}
	
	/**
	 * Sets closed flag
	 */
	public void markClosed(){
		closed = true;
	}
	
	/**
	 * Returns closed flag
	 */
	public boolean isClosed(){
		return closed;
	}

	/**
	 * Returns a flag indicading true if the connection has been stopped
	 */
	public boolean isStopped() {
		return stopped;
	}

	/**
	 * Stops this connection and releases it from the context
	 */
	public void stop() {
		stopped = true;
		listener.release( this );
	}

	public String toString() {
		return new StringBuffer().append( getHostAddress2() ).append( ":" ).append( getPort2() ).toString();
	}

}
