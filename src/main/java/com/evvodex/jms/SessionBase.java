/*
 * Implements a client-side JMS session that turns each factory and lifecycle call into a protocol
 * request on the shared RequestChannel. A successful response becomes a producer, consumer,
 * browser or temporary destination, and a failed response or transport error is rethrown as
 * JMSException. Outgoing frames build up in pendingMessages until execute attaches them to the
 * next ExecuteRequest; rollback and transacted close discard them. Incoming server requests arrive
 * through deliver, go to put on the inherited worker, and come back through process into
 * dispatchRequest, which finds the target consumer by its position in the consumers list. The
 * closed2 flag, set by close or shutdown, makes checkOpen reject later calls and makes
 * dispatchRequest drop incoming requests.
 */
package com.evvodex.jms;

import app.core.GrowableOutputStream;
import app.core.NullTrackingList;
import app.core.QueueWorker;
import app.core.MessageConverter;

import protocol.CloseSessionRequest;
import protocol.ConsumeRequest;
import protocol.ConsumeResponse;
import protocol.CreateBrowserRequest;
import protocol.CreateBrowserResponse;
import protocol.CreateReceiverRequest;
import protocol.CreateReceiverResponse;
import protocol.CreateSenderRequest;
import protocol.CreateSenderResponse;
import protocol.CreatePublisherRequest;
import protocol.DurableSubscribeRequest;
import protocol.DurableSubscribeResponse;
import protocol.ExecuteRequest;
import protocol.ExecuteResponse;
import protocol.RollbackRequest;
import protocol.SessionRecoverRequest;
import protocol.ServerRequest;
import protocol.TemporaryDestinationRequest;
import protocol.TemporaryDestinationResponse;
import protocol.CreatePublisherResponse;
import protocol.UnsubscribeRequest;
import protocol.UnsubscribeResponse;

import message.JmsMessage;
import message.BytesMessage2;
import message.MapMessageImpl;
import message.StreamMessageImpl;
import message.TextMessageImpl;
import message.ObjectMessageImpl;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.DispatchTimeoutException;
import dispatch.MessageSink;
import dispatch.RequestChannel;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import javax.jms.BytesMessage;
import javax.jms.ExceptionListener;
import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import selector.node.Selector2;
import selector.node.SelectorSyntaxException;
import selector.node.QueueException;

public class SessionBase extends QueueWorker implements
        javax.jms.Session, MessageSink {
    /**
     * Set to true by close and shutdown and never reset, so a session cannot be reopened;
     * checkOpen and dispatchRequest read it without holding a lock.
     */
    boolean closed2 = false;
    boolean transacted;
    int acknowledgeMode;
    int sessionId;
    /**
     * Index handed to connection.remove when the session closes; it is set from outside through
     * setAckIndex.
     */
    int ackIndex = 0;
    RequestChannel transport;
    ConnectionImpl connection;
    String destinationPrefix;
    String selector = null;
    ExceptionListener exceptionListener = null;
    /**
     * Unregistered consumers leave a null slot instead of being removed, so every other consumer
     * keeps its position and dispatchRequest can address it by index.
     */
    NullTrackingList consumers = new NullTrackingList();
    Object consumersLock = new Object();
    /**
     * Holds Acknowledgement objects from enqueueMessage and serialized byte arrays from writeFrame
     * in arrival order; the list itself is the lock for every read and change.
     */
    ArrayList pendingMessages = new ArrayList();

    protected SessionBase(ConnectionImpl connection, boolean transacted,
            int acknowledgeMode, int sessionId, RequestChannel transport,
            String destinationPrefix) {
        super(100);
        this.connection = connection;
        this.transacted = transacted;
        this.acknowledgeMode = acknowledgeMode;
        this.sessionId = sessionId;
        this.transport = transport;
        this.destinationPrefix = destinationPrefix;
    }

    void setSelector(String selector) {
        this.selector = selector;
    }

    String getSelector() {
        return selector;
    }

    void checkOpen() throws JMSException {
        // Most public operations call this first, so a closed session fails with the JMS
        // IllegalStateException rather than sending requests over the transport.
        if (closed2) throw new javax.jms.IllegalStateException("Session closed");
    }

    public void enqueueMessage(Acknowledgement ack) {
        synchronized (pendingMessages) {
            pendingMessages.add(ack);
        }
    }

    /**
     * Serializes the frame type as a four-byte int followed by the message body, then queues the
     * bytes; any write failure becomes a JMSException and nothing is queued.
     */
    public void writeFrame(int type, JmsMessage message) throws JMSException {
        synchronized (pendingMessages) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // The data stream writes through GrowableOutputStream into the byte buffer, and
            // toByteArray below takes a snapshot of everything written.
            DataOutputStream out = new DataOutputStream(new GrowableOutputStream(
                    buffer));
            try {
                out.writeInt(type);
                message.writeTo(out);
                out.flush();
            } catch (Exception e) {
                throw new JMSException(e.toString());
            }
            pendingMessages.add(buffer.toByteArray());
        }
    }

    /**
     * Sends every frame queued so far as the body of one ExecuteRequest and returns the
     * transport's reply.
     */
    public AckMessage execute(ExecuteRequest eat)
            throws DispatchTimeoutException, JMSException {
        // Attach everything queued so far to the request and start over
        synchronized (pendingMessages) {
            // Copying and clearing under the same lock keeps the step atomic: a frame added by
            // another thread lands either in this request or in the next one, never in both and
            // never lost.
            eat.setBodies(pendingMessages.toArray(new Object[pendingMessages.size()]));
            pendingMessages.clear();
        }

        // The send happens outside the lock, so other threads can keep queuing frames while this
        // call waits for the reply.
        return transport.sendRequest(eat);
    }

    public void clearPending() {
        synchronized (pendingMessages) {
            pendingMessages.clear();
        }
    }

    void setExceptionListener(ExceptionListener listener) {
        exceptionListener = listener;
    }

    void setAckIndex(int index) {
        this.ackIndex = index;
    }

    int getAckIndex() {
        return ackIndex;
    }

    /**
     * Uses the same monitor as close and dispatchRequest, so a consumer cannot be added while the
     * list is being walked or cleared.
     */
    void registerConsumer(MessageConsumerImpl consumer) {
        synchronized (this) {
            if (consumers == null) {
                consumers = new NullTrackingList();
            }

            // The value that addFillingNull returns is stored on the consumer through
            // setReceivedCount.
            consumer.setReceivedCount(consumers.addFillingNull(consumer));
        }
    }

    /**
     * Only the first slot holding this exact reference is cleared, and an unknown consumer leaves
     * the list unchanged; later consumers keep their indexes.
     */
    void unregisterConsumer(MessageConsumerImpl consumer) {
        synchronized (this) {
            for (int i = 0; i < consumers.size(); i++) {
                if (consumers.get(i) == consumer) {
                    consumers.set(i, null);
                    break;
                }
            }
        }
    }

    public BytesMessage createBytesMessage() throws JMSException {
        checkOpen();
        return new BytesMessage2();
    }

    public MapMessage createMapMessage() throws JMSException {
        checkOpen();
        return new MapMessageImpl();
    }

    public Message createMessage() throws JMSException {
        checkOpen();
        return new JmsMessage();
    }

    public ObjectMessage createObjectMessage() throws JMSException {
        checkOpen();
        return new ObjectMessageImpl();
    }

    /**
     * Builds the message through the no-argument factory, so the closed check runs twice before
     * the payload is set.
     */
    public ObjectMessage createObjectMessage(Serializable object)
            throws JMSException {
        checkOpen();
        ObjectMessage myMessage = createObjectMessage();
        myMessage.setObject(object);
        return myMessage;
    }

    public StreamMessage createStreamMessage() throws JMSException {
        checkOpen();
        return new StreamMessageImpl();
    }

    public TextMessage createTextMessage() throws JMSException {
        checkOpen();
        return new TextMessageImpl();
    }

    public TextMessage createTextMessage(String text) throws JMSException {
        checkOpen();
        TextMessage myMessage = createTextMessage();
        // A null text throws NullPointerException here, because a copy is made before setText is
        // called.
        myMessage.setText(new String(text));
        return myMessage;
    }

    public boolean getTransacted() throws JMSException {
        checkOpen();
        return transacted;
    }

    public int getAcknowledgeMode() throws JMSException {
        return acknowledgeMode;
    }

    /**
     * Commits by sending an ExecuteRequest through execute, so all pending frames travel with the
     * commit itself.
     */
    public void commit() throws JMSException {
        checkOpen();

        if (!transacted)
            throw new javax.jms.IllegalStateException(
                    "This is not a transacted session!");

        ExecuteResponse eat = null;

        try {
            // Transport failures, including a reply that is not an ExecuteResponse, are caught and
            // rethrown as JMSException carrying the original exception's text.
            eat = (ExecuteResponse) execute(new ExecuteRequest(sessionId));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (!eat.isSuccess())
            throw new JMSException(eat.getError().toString());

        // Wait for the delay returned with the commit response
        long delay = eat.getDelay();
        // The commit waits for the delay the server returned. An interrupt ends the wait early and
        // sets the thread's interrupt flag again, and the commit still returns normally.
        if (delay > 0) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Rolls back by first dropping every queued frame locally, so nothing from this transaction
     * reaches the server, then asking the server to roll back the session.
     */
    public void rollback() throws JMSException {
        checkOpen();
        if (!transacted)
            throw new javax.jms.IllegalStateException(
                    "This is not a transacted session!");
        clearPending();
        AckMessage ack = null;

        try {
            ack = transport.sendRequest(new RollbackRequest(sessionId));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (!ack.isSuccess())
            throw new JMSException(ack.getError().getMessage());
    }

    boolean isClosed() {
        return closed2;
    }

    /**
     * A second call returns at once because of the unlocked flag check. Otherwise consumers are
     * force-closed, queued frames are dropped if the session is transacted, and the close request
     * is sent.
     */
    public void close() throws JMSException {
        if (closed2)
            return;
        AckMessage ack = null;
        JMSException failure = null;

        synchronized (this) {
            closed2 = true;

            for (int i = 0; i < consumers.size(); i++) {
                MessageConsumerImpl consumer = (MessageConsumerImpl) consumers
                        .get(i);

                if (consumer != null) {
                    consumer.forceClose();
                }
            }

            consumers.clear();

            if (transacted) {
                clearPending();
            }

            // A transport failure is stored instead of thrown, so close2 and the removal from the
            // connection below still run before the error reaches the caller.
            try {
                ack = transport.sendRequest(new CloseSessionRequest(sessionId));
            } catch (Exception e) {
                failure = new JMSException(e.toString());
            }

            close2();
        }

        // These steps run outside the lock and after closed2 is already true, so new calls on this
        // session fail while the connection forgets it.
        connection.remove(ackIndex);
        connection.removeSession(this);

        if (failure != null)
            throw failure;

        // A server-side refusal surfaces only after local cleanup has finished; the session stays
        // closed either way.
        if (!ack.isSuccess())
            throw new JMSException(ack.getError().toString());
    }

    /**
     * Performs the same local teardown as close but sends no close request and does not remove the
     * session from the connection; it also runs without holding the session lock.
     */
    void shutdown() {
        closed2 = true;

        for (int i = 0; i < consumers.size(); i++) {
            MessageConsumerImpl consumer = (MessageConsumerImpl) consumers
                    .get(i);

            if (consumer != null) {
                consumer.forceClose();
            }
        }

        consumers.clear();

        if (transacted) {
            clearPending();
        }

        close2();
    }

    /**
     * Asks the server to recover the session; this is allowed only in non-transacted sessions,
     * where rollback is not available.
     */
    public void recover() throws JMSException {
        checkOpen();

        if (transacted)
            throw new javax.jms.IllegalStateException(
                    "Can not recover a transacted session!");

        AckMessage ack = null;

        try {
            ack = transport.sendRequest(new SessionRecoverRequest(sessionId));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (!ack.isSuccess())
            throw new JMSException(ack.getError().toString());
    }

    public javax.jms.MessageListener getMessageListener() throws JMSException {
        checkOpen();
        throw new JMSException("getMessageListener is not supported yet!");
    }

    public void setMessageListener(javax.jms.MessageListener listener)
            throws JMSException {
        checkOpen();
        throw new JMSException("setMessageListener is not supported yet!");
    }

    /**
     * A null destination returns a producer with producer id -1 and makes no server round trip. A
     * Topic goes through a publisher request, and any other destination through a sender request.
     */
    public javax.jms.MessageProducer createProducer(javax.jms.Destination dest)
            throws JMSException {
        checkOpen();
        if (dest == null) {
            return new ProducerImpl(this, dest, sessionId, -1, transport,
                    destinationPrefix);
        }

        if (dest instanceof javax.jms.Topic) {
            CreatePublisherResponse response = null;

            try {
                // The cast to TopicDestination sits inside the try, so a Topic of another
                // implementation class surfaces as a JMSException rather than a
                // ClassCastException.
                response = (CreatePublisherResponse) transport.sendRequest(new CreatePublisherRequest(
                        sessionId, (TopicDestination) dest));
            } catch (Exception e) {
                throw new JMSException(e.toString());
            }

            if (response.isSuccess()) {
                return new TopicPublisherImpl(this, (Topic) dest, sessionId,
                        response.getProducerId(), transport, destinationPrefix,
                        connection.getClientID());
            }

            throw new JMSException(response.getError().toString());
        }

        CreateSenderResponse response = null;

        try {
            // The same applies here: a destination that is not a QueueDestination fails inside the
            // try and is wrapped as JMSException.
            response = (CreateSenderResponse) transport.sendRequest(new CreateSenderRequest(
                    sessionId, (QueueDestination) dest));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (response.isSuccess())
            return new QueueSenderImpl(this, (Queue) dest, sessionId,
                    response.getProducerId(), transport, destinationPrefix);

        throw new JMSException(response.getError().toString());
    }

    public javax.jms.MessageConsumer createConsumer(
            javax.jms.Destination destination) throws JMSException {
        return this.createConsumer(destination, null);
    }

    public javax.jms.MessageConsumer createConsumer(
            javax.jms.Destination destination, String selector)
            throws JMSException {
        return this.createConsumer(destination, selector, false);
    }

    /**
     * Checks the selector locally before contacting the server, creates a topic subscriber or a
     * queue receiver from the server-assigned consumer id, and registers it so dispatchRequest can
     * reach it.
     */
    public javax.jms.MessageConsumer createConsumer(
            javax.jms.Destination destination, String selector, boolean noLocal)
            throws JMSException {
        checkOpen();

        if (destination == null) {
            throw new InvalidDestinationException(
                    "destination can not be null!");
        }

        // An empty selector means no selector: for example, "" becomes null and no filter is
        // parsed or sent.
        if ((selector != null) && (selector.equals(""))) {
            selector = null;
        }

        if (selector != null) {
            try {
                // The parse result is not kept; this step only rejects bad syntax early, and both
                // parser failures are mapped to InvalidSelectorException.
                Selector2 selector2 = new Selector2();
                selector2.parse(selector);
            } catch (QueueException e) {
                throw new InvalidSelectorException("Wrong selector:"
                        + e.getMessage());
            } catch (SelectorSyntaxException e1) {
                throw new InvalidSelectorException("Wrong selector:"
                        + e1.getMessage());
            }
        }

        if (destination instanceof javax.jms.Topic) {
            ConsumeResponse response = null;

            try {
                response = (ConsumeResponse) transport.sendRequest(new ConsumeRequest(
                        sessionId, (TopicDestination) destination, selector,
                        noLocal));
            } catch (Exception e) {
                throw new JMSException(e.toString());
            }

            if (response.isSuccess()) {
                int consumerId = response.getConsumerId();
                TopicSubscriberImpl subscriber = new TopicSubscriberImpl(
                        transacted, acknowledgeMode, sessionId, transport,
                        (Topic) destination, selector, this, noLocal);
                subscriber.setDestinationId(consumerId);
                // Registration happens only after the server accepted the consumer, so a failed
                // request leaves no slot in the consumers list.
                this.registerConsumer(subscriber);
                return subscriber;
            }

            throw new JMSException(response.getError().toString());
        }

        CreateReceiverResponse response = null;

        try {
            response = (CreateReceiverResponse) transport.sendRequest(new CreateReceiverRequest(
                    sessionId, (QueueDestination) destination, selector));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (response.isSuccess()) {
            int consumerId = response.getConsumerId();
            QueueReceiverImpl receiver = new QueueReceiverImpl(transacted,
                    acknowledgeMode, sessionId, transport, (Queue) destination,
                    selector, this);
            receiver.setDestinationId(consumerId);
            this.registerConsumer(receiver);

            return receiver;
        }

        throw new JMSException(response.getError().toString());
    }

    /**
     * Checks the name through MessageConverter and wraps any failure as JMSException with its
     * message; no request goes over the transport, and a local QueueDestination is returned.
     */
    public Queue createQueue(String queueName) throws JMSException {
        checkOpen();

        if (queueName == null) {
            throw new InvalidDestinationException("queueName is null!");
        }

        try {
            MessageConverter.validateNameWithServer(queueName);
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }

        return new QueueDestination(queueName);
    }

    /**
     * Builds a local TopicDestination after the name check and sends nothing to the server; a null
     * name is rejected first.
     */
    public Topic createTopic(String topicName) throws JMSException {
        if (topicName == null) {
            throw new InvalidDestinationException("Topic name can not be null!");
        }

        try {
            MessageConverter.validateTopicName(topicName);
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }

        return new TopicDestination(topicName);
    }

    public javax.jms.TopicSubscriber createDurableSubscriber(
            javax.jms.Topic topic, String name) throws JMSException {
        return this.createDurableSubscriber(topic, name, null, false);
    }

    /**
     * Applies the same selector normalization and parsing as createConsumer, and also checks the
     * subscription name with checkClientId before sending the durable subscribe request.
     */
    public javax.jms.TopicSubscriber createDurableSubscriber(
            javax.jms.Topic topic, String name, String selector,
            boolean noLocal) throws JMSException {
        checkOpen();

        if (topic == null) {
            throw new InvalidDestinationException("Topic can not be null!");
        }

        if (name == null) {
            throw new InvalidDestinationException(
                    "Subscription name can not be null!");
        }

        if ((selector != null) && (selector.equals(""))) {
            selector = null;
        }

        if (selector != null) {
            try {
                Selector2 selector2 = new Selector2();
                selector2.parse(selector);
            } catch (QueueException e) {
                throw new InvalidSelectorException("Wrong selector:"
                        + e.getMessage());
            } catch (SelectorSyntaxException e1) {
                throw new InvalidSelectorException("Wrong selector:"
                        + e1.getMessage());
            }
        }

        try {
            MessageConverter.checkClientId(name);
        } catch (Exception e) {
            throw new JMSException(e.getMessage());
        }

        DurableSubscribeResponse response = null;

        try {
            response = (DurableSubscribeResponse) transport.sendRequest(new DurableSubscribeRequest(
                    sessionId, (TopicDestination) topic, selector, noLocal,
                    name));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (response.isSuccess()) {
            int consumerId = response.getConsumerId();
            TopicSubscriberImpl subscriber = new TopicSubscriberImpl(
                    transacted, acknowledgeMode, sessionId, transport, topic,
                    selector, this, noLocal);
            subscriber.setDestinationId(consumerId);
            // A durable subscriber is registered like any other consumer, so it also gets a slot
            // that dispatchRequest can address.
            this.registerConsumer(subscriber);
            return subscriber;
        }

        throw new JMSException(response.getError().toString());
    }

    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue)
            throws JMSException {
        checkOpen();
        return this.createBrowser(queue, null);
    }

    /**
     * Normalizes and parses the selector the same way as the consumer factories, then returns a
     * browser built on the server-assigned browser id.
     */
    public javax.jms.QueueBrowser createBrowser(javax.jms.Queue queue,
            String selector) throws JMSException {
        checkOpen();

        if (queue == null) {
            throw new InvalidDestinationException("queue should not be null!");
        }

        if ((selector != null) && (selector.equals(""))) {
            selector = null;
        }

        if (selector != null) {
            try {
                Selector2 selector2 = new Selector2();
                selector2.parse(selector);
            } catch (QueueException e) {
                throw new InvalidSelectorException("Wrong selector:"
                        + e.getMessage());
            } catch (SelectorSyntaxException e1) {
                throw new InvalidSelectorException("Wrong selector:"
                        + e1.getMessage());
            }
        }

        CreateBrowserResponse response = null;

        try {
            response = (CreateBrowserResponse) transport.sendRequest(new CreateBrowserRequest(
                    sessionId, (QueueDestination) queue, selector));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (response.isSuccess()) {
            return new QueueBrowserImpl(this, queue, selector, sessionId,
                    response.getBrowserId(), transport);
        }

        throw new JMSException(response.getError().toString());
    }

    public javax.jms.TemporaryQueue createTemporaryQueue() throws JMSException {
        checkOpen();

        TemporaryDestinationResponse response = null;
        TemporaryQueueImpl queue = null;

        try {
            // The temporary queue object is built before the success flag is checked; on a failed
            // response it is discarded and the server error is thrown instead.
            response = (TemporaryDestinationResponse) transport.sendRequest(new TemporaryDestinationRequest());
            queue = new TemporaryQueueImpl(response.getDestinationName(),
                    transport);
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (!response.isSuccess()) {
            throw new JMSException(response.getError().toString());
        }

        return queue;
    }

    public javax.jms.TemporaryTopic createTemporaryTopic() throws JMSException {
        checkOpen();

        TemporaryDestinationResponse response = null;
        TemporaryTopicImpl topic = null;

        try {
            // This follows the same pattern as createTemporaryQueue: the request and construction
            // run inside the try, then the success flag decides whether the topic is returned.
            response = (TemporaryDestinationResponse) transport.sendRequest(new TemporaryDestinationRequest());

            topic = new TemporaryTopicImpl(response.getDestinationName(),
                    transport);
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (!response.isSuccess()) {
            throw new JMSException(response.getError().toString());
        }

        return topic;
    }

    /**
     * Removes a durable subscription by name through a server request; only a null name is
     * rejected locally.
     */
    public void unsubscribe(String name) throws JMSException {
        if (name == null) {
            throw new InvalidDestinationException(
                    "Durable name can not be null!");
        }

        UnsubscribeResponse response = null;

        try {
            response = (UnsubscribeResponse) transport.sendRequest(new UnsubscribeRequest(
                    sessionId, name));
        } catch (Exception e) {
            throw new JMSException(e.toString());
        }

        if (!response.isSuccess()) {
            throw new JMSException(response.getError().toString());
        }
    }

    String getClientId() throws JMSException {
        return connection.getClientID();
    }

    // Hands a server message to the addressed consumer and answers the request if a reply is expected
    private void dispatchRequest(ServerRequest request) {
        // This early exit reads the flag without the lock, so a request that races with close may
        // still pass and then find the consumers list already cleared.
        if (closed2) {
            return;
        }

        synchronized (this) {
            int consumerIndex = request.getConsumerIndex();

            // An index past the end is dropped with no reply. For example, with consumers [A,
            // null, B], index 3 is ignored.
            if (consumerIndex >= consumers.size()) {
                return;
            }

            JmsMessage message = request.getMessage();
            RuntimeException exception = null;
            MessageConsumerImpl consumer = (MessageConsumerImpl) consumers
                    .get(consumerIndex);

            // A live consumer receives the message. A RuntimeException it throws is caught and
            // returned in the reply, with success false, instead of escaping to the worker.
            if (consumer != null) {
                synchronized (this) {
                    try {
                        consumer.deliver(message);
                    } catch (RuntimeException e) {
                        exception = e;
                    }

                    if (request.isReplyRequired()) {
                        AckMessage ack = request.getResponse();
                        ack.setException(exception);
                        ack.setSuccess(exception == null);
                        ack.send();
                    }
                }
            } else {
                // A slot cleared by unregisterConsumer still gets a success reply even though no
                // consumer saw the message; in the example above, index 1 takes this path.
                if (request.isReplyRequired()) {
                    AckMessage ack = request.getResponse();
                    ack.setSuccess(true);
                    ack.send();
                }
            }
        }

    }

    /**
     * Casts each queued item to ServerRequest and dispatches it. An item of any other type is
     * ignored through the caught ClassCastException, and the method always returns true.
     */
    public boolean process(Object obj) {
        try {
            dispatchRequest((ServerRequest) obj);
        } catch (ClassCastException e) {
        }
        return true;
    }

    /**
     * Does not process the acknowledgement here; put hands it to the inherited worker queue, which
     * later reaches process.
     */
    public void deliver(Acknowledgement ack) {
        put(ack);
    }
}
