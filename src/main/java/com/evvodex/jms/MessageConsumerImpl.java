/*
 * Client-side JMS consumer that talks to the server through a request channel, either by pulling
 * messages with receive calls or by handing messages passed to deliver() to a listener. Each
 * receive sends one request and blocks on the reply. The request in flight is kept in
 * pendingRequest so close() or forceClose() can cancel it, and stopped lets a receive aborted that
 * way return null instead of throwing. Setting the listener, client acknowledgements and closing
 * each send their own request and throw JMSException when the reply reports an error.
 */
package com.evvodex.jms;

import protocol.AckRequest;
import protocol.ConsumerStartRequest;
import protocol.SetListenerRequest;
import protocol.CloseConsumerRequest;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

public class MessageConsumerImpl implements MessageConsumer {
    
    boolean closed = false;
    /**
     * Sent with SetListenerRequest together with the session's ack index.
     */
    int receivedCount = 0;
    boolean noLocal; 
    int ackMode;
    int consumerId;
    String selector;
    MessageListener listener = null;
    dispatch.RequestChannel transport;
    SessionBase session;
    /**
     * Stays -1 until setDestinationId is called, and is carried in every request.
     */
    int destinationId = -1;
    /**
     * Set only by forceClose; lets receive calls that fail after the cancel return null.
     */
    boolean stopped = false;
    /**
     * The receive request waiting for its reply, or null; close and forceClose cancel it.
     */
    dispatch.Acknowledgement pendingRequest = null;
    
    public MessageConsumerImpl(boolean noLocal, int ackMode, int consumerId, dispatch.RequestChannel transport, String selector, SessionBase session) {
        this.noLocal = noLocal;
        this.ackMode = ackMode;
        this.consumerId = consumerId;
        this.transport = transport;
        this.selector = selector;
        this.session = session;
    }
    
    protected void ensureOpen() throws JMSException {
        if (closed) throw new javax.jms.IllegalStateException("Message consumer is closed");
        session.checkOpen();
    }

    public boolean isClosed() {
        // True when either this consumer or its session is closed, so closing the session alone
        // makes deliver ignore messages and acknowledge throw.
        return closed || session.isClosed();
    }

    void setReceivedCount(int receivedCount) {
        this.receivedCount = receivedCount;
    }
    
    int getReceivedCount() {
        return receivedCount;
    }
    
    void setDestinationId(int destId) {
        destinationId = destId;
    }
    
    int getDestinationId() {
        return destinationId;
    }

    public String getMessageSelector() throws JMSException {
        ensureOpen();
        return selector;
    }

    public MessageListener getMessageListener() throws JMSException {
        ensureOpen();
        return listener;
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        ensureOpen();
        this.listener = listener;
        dispatch.AckMessage ack = null;
        try {
            // A non-null listener sends SetListenerRequest; clearing it to null sends
            // ConsumerStartRequest instead.
            if (this.listener != null) {
                ack = transport.sendRequest(new SetListenerRequest(consumerId, destinationId, session.getAckIndex(), receivedCount));
            } else {
                ack = transport.sendRequest(new ConsumerStartRequest(consumerId, destinationId));
            }
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }
        // The reply is checked outside the try, so both a transport failure and a server error end
        // in JMSException.
        if (!ack.isSuccess()) throw new JMSException(ack.getError().toString());
    }
    
    void deliver(message.JmsMessage msg) {
        if (isClosed()) return;
        // With no listener the message is ignored. With one, it is tagged with this consumer and
        // made read-only, a failure there being printed while delivery goes on, before onMessage
        // runs on the calling thread.
        if (listener != null) {
            msg.setConsumer(this);
            msg.markReceived();
            try {
                msg.makeReadOnly();
            } catch (Exception e) {
                e.printStackTrace();
            }
            listener.onMessage(msg);
        }
    }
    
    public void acknowledge(Message msg) throws JMSException {
        if (isClosed()) throw new javax.jms.IllegalStateException("The message consumer has been closed!");
        // Only CLIENT_ACKNOWLEDGE sends anything; every other mode returns at once.
        if (ackMode != Session.CLIENT_ACKNOWLEDGE) return;
        dispatch.AckMessage ack = null;
        try {
            // The server's ack id travels in the JMS_ILINK_ASID property, so a message lacking it
            // sends a null id.
            String ackId = msg.getStringProperty("JMS_ILINK_ASID");
            ack = transport.sendRequest(new AckRequest(consumerId, ackId));
        } catch (Exception e) {
            if (isClosed()) return; // maybe aborted by closing
            throw new JMSException(e.toString());
        }
        if (!ack.isSuccess()) {
            if (isClosed()) return;
            throw new JMSException(ack.getError().toString());
        }
    }

    Message receiveMessage(boolean isInfinite, long timeout) throws JMSException {
        ensureOpen();
        // Synchronous receive and a listener cannot be used together.
        if (listener != null) throw new JMSException("Message listener has been set!");
        message.JmsMessage msg = null;
        protocol.ReceiveResponse ack = null;
        try {
            // Stored before sending so that a concurrent close can cancel it while sendRequest
            // blocks.
            pendingRequest = new protocol.ReceiveRequest(consumerId, destinationId, isInfinite, timeout);
            ack = (protocol.ReceiveResponse)transport.sendRequest(pendingRequest);
        } catch (Exception e) {
        	pendingRequest = null;
        	if (stopped) return null; // maybe aborted by closing
            throw new JMSException(e.toString());
        }
        pendingRequest = null;
        // A null reply returns null, the same as no message.
        if (ack == null) return null;
        if (ack.isSuccess()) {
            msg = ack.getMessage();
            if (msg != null) {
                msg.markReceived();
                msg.setConsumer(this);
            }
            if (msg != null) {
                msg.makeReadOnly();
            }
            return msg;
        }
        if (stopped) return null; // maybe aborted by closing
        throw new JMSException(ack.getError().toString());
    }

    public Message receive() throws JMSException {
        return receiveMessage(true, 0);
    }


    public Message receive(long timeout) throws JMSException {
        if (timeout == 0) return receive(); // infinite
        return receiveMessage(false, timeout);
    }


    public Message receiveNoWait() throws JMSException {
        // isInfinite false with timeout 0 asks the server for a message without waiting.
        return receiveMessage(false, 0);
    }

    
    public void close() throws JMSException {
    	// Cancelling the pending receive comes before the closed check, so it still happens when
    	// only the session has been closed.
    	if (!closed && pendingRequest != null) transport.cancelRequest(pendingRequest);
        if (isClosed()) return;
        closed = true;
        // closed is already true, so a second close returns early. If the request fails, the
        // consumer stays marked closed but is not unregistered from the session.
        synchronized (session) {
            dispatch.AckMessage ack = null;
            try {
                ack = transport.sendRequest(new CloseConsumerRequest(0, consumerId, destinationId));
            } catch (Exception e) {
                throw new JMSException(e.toString());
            }
            if (!ack.isSuccess()) throw new JMSException(ack.getError().toString());
        }
        session.unregisterConsumer(this);
    }

    /**
     * Marks this consumer closed without telling the server or unregistering it, and sets stopped
     * so the receive aborted by the cancel returns null.
     */
    void forceClose() {
    	stopped = true;
        closed = true;
    	if (pendingRequest != null) transport.cancelRequest(pendingRequest);
    }
}
