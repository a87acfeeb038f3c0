/*
 * Client side of a socket connection that implements the JMS Connection contract. The constructor
 * opens buffered data streams on the socket and starts a reader thread running run(). It then
 * sends, in order, a version handshake, a key-based login, a metadata request and a client id
 * request through the RequestChannel; any failure closes the socket and becomes a JMSException.
 * The reader thread decodes each packet, passes replies to the channel's deliverResponse and
 * passes other requests to handleRequest. Sessions created here are kept in a Vector that close
 * and handleFailure both tear down, along with the timer listener, the channel, the worker pool
 * and the socket.
 */
package com.evvodex.jms;

import auth.ConnectionCounter;
import codec.EncodedMessage;
import codec.MessageCodec;
import codec.Serializer;
import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.ConnectionBase;
import dispatch.ConnectionEventListener;
import dispatch.DispatchClosedException;
import dispatch.PacketHandler;
import dispatch.RequestChannel;
import app.pool.WorkerThreadPool;
import protocol.AuthKeyRequest;
import protocol.AuthKeyResponse;
import protocol.AuthRequest;
import protocol.AuthResponse;
import protocol.ClientIdRequest;
import protocol.ClientIdResponse;
import protocol.ConnectionStartRequest;
import protocol.ConnectionStopRequest;
import protocol.CreateSessionRequest;
import protocol.CreateSessionResponse;
import protocol.HandshakeRequest;
import protocol.HandshakeResponse;
import protocol.KeepAliveRequest;
import protocol.MetaDataRequest;
import protocol.MetaDataResponse;
import codec.SerializerImpl;
import protocol.SetClientIdRequest;
import protocol.SetClientIdResponse;
import timer.TimerEvent;
import timer.TimerListener;
import timer.TimerManager;
import app.core.GrowableOutputStream;
import app.core.MessageConverter;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Vector;

import javax.jms.Connection;
import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.InvalidClientIDException;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;

public class ConnectionImpl extends ConnectionBase
		implements Connection, ConnectionEventListener, PacketHandler, Runnable, TimerListener {
	public static final int PROTOCOL_VERSION = 2;

	/**
	 * STATE_STOPPED, STATE_IDLE and STATE_INITIAL all equal 0, so a check against any of them
	 * matches the same state; only STATE_DISCONNECTED (-1) and STATE_STARTED (1) differ from it.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_IDLE = 0;
	public static final int STATE_DISCONNECTED = -1;

	public static final int STATE_INITIAL = 0;

	public static final int STATE_STARTED = 1;

	/**
	 * Volatile because the reader thread's loop reads it while close and handleFailure set it from
	 * other threads.
	 */
	volatile boolean isClosed = false;
	/**
	 * Stays DISCONNECTED until the constructor's last step sets IDLE; after that start and stop
	 * move it between IDLE and STARTED.
	 */
	int connectionState = STATE_DISCONNECTED;

	ConnectionMetaData metaData = null;
	String clientId = null;

	Socket socket;

	String localAddress = null;

	DataInputStream input = null;
	DataOutputStream output = null;
	ExceptionListener exceptionListener = null;

	RequestChannel transport;
	Thread readerThread = null;

	Vector sessions = new Vector();
	Serializer serializer = new SerializerImpl();

	/**
	 * Lets handleFailure run its teardown on the first call; later calls return at once.
	 */
	boolean isClosing = false;

	/**
	 * Cleared by the first session, by start, by stop and by setClientID itself, so a client id
	 * can only be set before any of these.
	 */
	boolean clientIdSettable = true;

	ConnectionCounter payloadCipher = null;

	String userName, password;

	/**
	 * Set by registerWithKeeper; close and handleFailure use it to remove this object from the
	 * TimerManager, and it is 0 if registration never happened.
	 */
	long connectionKey = 0;

	WorkerThreadPool retryPolicy;

	protected ConnectionImpl(String userName, String password, Socket socket) throws JMSException {
		this.userName = userName;
		this.password = password;
		this.socket = socket;

		// Passed to every session this connection creates.
		this.localAddress = socket.getLocalAddress().toString();

		retryPolicy = new WorkerThreadPool(2, 10, 5);

		transport = new RequestChannel(1);
		// The channel reports to this object as its listener, and the base class gets this object
		// as its PacketHandler.
		transport.setListener(this);
		setPacketHandler(this);

		try {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// Every write goes through writePacket, which locks on this stream.
			output = new DataOutputStream(new GrowableOutputStream(socket.getOutputStream(), socket.getSendBufferSize()));

			// The reader must be running before the first sendRequest, because each reply reaches
			// the channel only through run() calling deliverResponse.
			readerThread = new Thread(this);
			readerThread.start();

			// The login steps must run in this order: handshake, then authentication, then the
			// metadata and client id queries.
			sendVersionHandshake();
			authenticate();

			MetaDataResponse metaDataResponse = (MetaDataResponse) transport.sendRequest(new MetaDataRequest());
			if (!metaDataResponse.isSuccess()) {
				throw new JMSException(metaDataResponse.getError().toString());
			}
			metaData = metaDataResponse.getMetaData();

			ClientIdResponse clientIdResponse = (ClientIdResponse) transport.sendRequest(new ClientIdRequest());
			if (!clientIdResponse.isSuccess()) {
				throw new JMSException(clientIdResponse.getError().toString());
			}
			clientId = clientIdResponse.getClientId();
			connectionState = STATE_IDLE;
		} catch (Exception e) {
			try {
				socket.close();
			} catch (Exception ex) {
			}
			throw new JMSException(e.toString());
		}
	}

	String getUserName() {
		return userName;
	}

	/**
	 * From here on each timer event for this key calls onTimer.
	 */
	void registerWithKeeper(long key) {
		connectionKey = key;
		TimerManager.getInstance().addListener(key, this);
	}

	/**
	 * Sends a KeepAliveRequest and ignores any error. On a write failure sendSyncPacket has
	 * already notified the listener and torn the connection down; on a closed connection
	 * checkNotClosed throws before anything is written.
	 */
	public void onTimer(TimerEvent evt) {
		try {
			sendSyncPacket(new KeepAliveRequest());
		} catch (Exception e) {
		}
	}

	// send version handshake
	protected void sendVersionHandshake() throws Exception {
		HandshakeRequest request = new HandshakeRequest(PROTOCOL_VERSION, 0, 0);
		// A failed handshake throws the error object carried in the server's reply as is.
		HandshakeResponse response = (HandshakeResponse) transport.sendRequest(request);
		if (!response.isSuccess()) {
			throw response.getError();
		}
	}

	protected void authenticate() throws Exception {
		// Two round trips are needed: the server first returns a key for the user name, then
		// checks the credentials built from that key. A failure at either step rethrows the
		// server's error.
		AuthKeyResponse keyResponse = (AuthKeyResponse) transport.sendRequest(new AuthKeyRequest(userName));

		AuthResponse authResponse = null;

		if (keyResponse.isSuccess()) {
			Serializable key = keyResponse.getKey();
			payloadCipher = new ConnectionCounter();
			// The password is sent only as the output of createCredentials, using the key the server
			// returned for this user.
			Serializable crypted = payloadCipher.createCredentials(key, password);
			authResponse = (AuthResponse) transport.sendRequest(new AuthRequest(crypted));
			if (!authResponse.isSuccess()) {
				throw authResponse.getError();
			}
		} else {
			throw keyResponse.getError();
		}
	}

	/**
	 * isClosed is also set by handleFailure, so after a socket failure every method guarded here
	 * throws IllegalStateException.
	 */
	protected void checkNotClosed() throws JMSException {
		if (isClosed) {
			throw new javax.jms.IllegalStateException("Connection is closed");
		}
	}

	/**
	 * Adding any session ends the window in which setClientID is allowed.
	 */
	public void addSession(Session session) {
		clientIdSettable = false;
		sessions.addElement(session);
	}

	public void removeSession(Session session) {
		sessions.removeElement(session);
	}

	public int getState() {
		return connectionState;
	}

	/**
	 * The server assigns the session id first, and the local session is built from it. The
	 * selector is set to the user name, which ProducerImpl copies into the JMSXUserID property.
	 * The ack index comes from registerSink.
	 */
	public Session createSession(boolean transacted, int acknowledgeMode) throws JMSException {
		checkNotClosed();

		CreateSessionResponse response = null;
		try {
			response = (CreateSessionResponse) transport.sendRequest(new CreateSessionRequest(transacted, acknowledgeMode));
		} catch (Exception e) {
			throw new JMSException(e.toString());
		}
		if (response.isSuccess()) {
			int sessionId = response.getSessionId();
			SessionBase session = new SessionBase(this, transacted, acknowledgeMode, sessionId, transport, localAddress);
			session.setSelector(this.getUserName());
			session.setAckIndex(registerSink(session));
			addSession(session);
			return session;
		} else {
			throw new JMSException(response.getError().toString());
		}
	}

	public String getClientID() throws JMSException {
		checkNotClosed();
		return clientId;
	}

	public void setClientID(String newId) throws JMSException {
		checkNotClosed();

		// The flag is cleared before validation, so even a rejected id ends the chance to set
		// another one.
		if (!clientIdSettable) {
			throw new javax.jms.IllegalStateException("setClientID is only allowed immediatly after connection creation");
		}
		clientIdSettable = false;

		try {
			MessageConverter.validateClientId(newId);
		} catch (Exception e) {
			// A validation failure is thrown before the try below, so it stays an
			// InvalidClientIDException instead of becoming a plain JMSException.
			throw new InvalidClientIDException(e.getMessage());
		}

		try {
			SetClientIdResponse srcResponse = (SetClientIdResponse) transport.sendRequest(new SetClientIdRequest(newId));
			if (!srcResponse.isSuccess()) {
				throw new JMSException(srcResponse.getError().toString());
			}
			// The id stored is the one the server returns, not newId as passed.
			clientId = srcResponse.getClientId();
		} catch (Exception e) {
			throw new JMSException(e.getMessage());
		}
	}

	public ConnectionMetaData getMetaData() throws JMSException {
		checkNotClosed();
		return metaData;
	}

	public void setExceptionListener(ExceptionListener listener) throws JMSException {
		checkNotClosed();
		exceptionListener = listener;
	}

	public ExceptionListener getExceptionListener() throws JMSException {
		checkNotClosed();
		return exceptionListener;
	}

	private EncodedMessage readPacket() throws Exception {
		return MessageCodec.decode(input, serializer);
	}

	/**
	 * The lock keeps packets written by callers, the timer and the reader thread (through
	 * sendResponse) from interleaving their bytes on the socket.
	 */
	private void writePacket(EncodedMessage message) throws Exception {
		synchronized (output) {
			MessageCodec.encode(output, message);
			output.flush();
		}
	}

	public void sendSyncPacket(Acknowledgement packet) throws JMSException {
		// The request is already pending here: after a failure (abort done) it must not wait.
		checkNotClosed();
		try {
			writePacket(packet);
		} catch (Exception e) {
			// The listener is told before teardown, and the caller then gets a generic
			// JMSException.
			if (exceptionListener != null) {
				exceptionListener.onException(new JMSException(e.toString()));
			}
			handleFailure();
			throw new JMSException("Writting to socket error!");
		}
	}

	/**
	 * Unlike sendSyncPacket there is no closed check, and a write failure is reported to the
	 * listener and triggers teardown without being thrown.
	 */
	public void sendResponse(AckMessage packet) {
		try {
			writePacket(packet);
		} catch (Exception e) {
			if (exceptionListener != null) {
				exceptionListener.onException(new JMSException(e.getMessage()));
			}
			handleFailure();
		}
	}

	/**
	 * The reader loop. It ends on close or on the first read error, the end of the stream included.
	 * Packets of type 63 are dropped. Replies go to the transport and everything else goes to
	 * handleRequest.
	 */
	public void run() {
		while (!isClosed) {
			try {
				EncodedMessage packet = readPacket();
				// A null decode is treated like the end of the stream and goes through the same
				// failure path.
				if (packet == null) {
					throw new java.io.EOFException("Connection closed by the server");
				}
				if (packet.getType() != 63) {
					if (packet instanceof AckMessage) {
						transport.deliverResponse((AckMessage) packet);
					} else if (packet instanceof Acknowledgement) {
						this.handleRequest((Acknowledgement) packet);
					}
				}
			} catch (Exception e) {
				// close sets isClosed before closing the socket, so the read error it causes ends
				// the thread quietly here instead of running handleFailure.
				if (isClosed) {
					return;
				}
				handleFailure();
				if (exceptionListener != null) {
					exceptionListener.onException(new JMSException(e.getMessage()));
					// Clearing the listener means the reader reports a failure to it at most once.
					exceptionListener = null;
				}
				break;
			}
		}
	}

	public void start() throws JMSException {
		checkNotClosed();
		clientIdSettable = false;

		// Only IDLE sends the start request; calling start on an already started connection does
		// nothing.
		if (connectionState == STATE_IDLE) // not started
		{
			try {
				AckMessage ackFrame = transport.sendRequest(new ConnectionStartRequest());
				if (!ackFrame.isSuccess()) {
					throw new JMSException(ackFrame.getError().toString());
				}
				connectionState = STATE_STARTED;
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		} else if (connectionState == STATE_DISCONNECTED) {
			throw new JMSException("connection is disconnected!");
		}
	}

	public void stop() throws JMSException {
		checkNotClosed();
		clientIdSettable = false;

		// Only STARTED sends the stop request; calling stop on an idle connection does nothing.
		if (connectionState == STATE_STARTED) // started
		{
			try {
				AckMessage ackFrame = transport.sendRequest(new ConnectionStopRequest());
				if (!ackFrame.isSuccess()) {
					throw new JMSException(ackFrame.getError().toString());
				}
				connectionState = STATE_IDLE;
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		} else if (connectionState == STATE_DISCONNECTED) {
			throw new JMSException("connection is disconnected!");
		}
	}

	public void close() throws JMSException {
		if (isClosed) {
			return;
		}
		// A second close returns quietly, but close in the DISCONNECTED state throws.
		if (connectionState == STATE_DISCONNECTED) {
			throw new javax.jms.IllegalStateException("connection is disconnected!");
		} else {
			try {
				TimerManager.getInstance().removeListener(connectionKey, this);
				// Called before isClosed is set, so the checkNotClosed inside it still passes.
				setExceptionListener(null);

				// Iterates over a copy, so changes to the Vector during a session's close do not
				// disturb the loop.
				SessionBase[] sessionArray = new SessionBase[sessions.size()];
				sessions.toArray(sessionArray);
				for (int i = 0; i < sessionArray.length; i++) {
					SessionBase session = sessionArray[i];
					if (!session.isClosed()) {
						try {
							session.close();
						} catch (Exception e) {
						}
					}
				}
				// Sessions are closed while the channel is still live; isClosed is set only
				// afterwards, and before the socket closes so that the reader thread exits
				// quietly.
				isClosed = true;
				try {
					socket.close();
				} catch (Exception e) {
				}
				transport.abort(new DispatchClosedException("Connection closed"));
				sessions.clear();
				retryPolicy.shutdown();

				try {
					readerThread.interrupt();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				throw new JMSException(e.getMessage());
			}
		}
	}

	public ConnectionConsumer createConnectionConsumer(Destination destination, String messageSelector,
			ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkNotClosed();

		throw new JMSException("This operation is not supported!");
	}

	public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName,
			String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException {
		checkNotClosed();

		throw new JMSException("This operation is not supported!");
	}

	/**
	 * Runs after read or write failures. Unlike close, it calls shutdown rather than close on each
	 * session, sends nothing to the server, and leaves connectionState unchanged while isClosed
	 * makes the connection unusable.
	 */
	void handleFailure() {
		if (isClosing) {
			return;
		}
		isClosing = true;
		isClosed = true;

		for (int i = 0; i < sessions.size(); i++) {
			SessionBase session = (SessionBase) sessions.elementAt(i);
			session.shutdown();
		}
		sessions.clear();

		TimerManager.getInstance().removeListener(connectionKey, this);
		transport.abort(new DispatchClosedException("Connection closed"));
		retryPolicy.shutdown();
		try {
			socket.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Routes one packet the same way the reader loop does, but without the type 63 filter, and
	 * drops its reference to the packet once it has been handled.
	 */
	class PacketDispatchTask implements Runnable {
		EncodedMessage packet;

		PacketDispatchTask(EncodedMessage packet) {
			this.packet = packet;
		}

		public void run() {
			if (packet instanceof AckMessage) {
				transport.deliverResponse((AckMessage) packet);
			} else if (packet instanceof Acknowledgement) {
				Acknowledgement ack = (Acknowledgement) packet;
				handleRequest(ack);
			}
			packet = null;
		}
	}
}
