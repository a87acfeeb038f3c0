/*
 * Server-side manager for one JMS session's message consumers. It creates queue receivers,
 * temporary topic subscribers and durable subscribers, closes them, and serves receive, prefetch,
 * start, acknowledge and recover requests against them. Consumers sit in a slot list indexed by
 * the consumer id the client sends back in later requests. Messages leave either as replies to
 * receive requests (deliverMessage) or as pushed ServerRequests (dispatchMessage); both block in
 * awaitStarted until the session is started or closed. In client-acknowledge mode, ack ids pile up
 * in ackEntries until a session ack replays them. Each successful creation also registers a child
 * Entity under the given msgCenter.
 */
package app.jmssession;

import app.core.NullTrackingList;

import app.kernel.Attribute2;
import app.kernel.Entity;

import app.queue.QueueSubsystem;

import app.topic.TopicManager;

import dispatch.DispatchTimeoutException;
import dispatch.RequestChannel;

import auth.AuthException;
import auth.ConnectionContext;
import auth.ResourceLimitException;

import com.evvodex.Kernel;
import com.evvodex.advisory.AdvisoryService;
import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.TopicDestination;

import message.JmsMessage;

import protocol.AckRequest;
import protocol.ConsumeRequest;
import protocol.ConsumeResponse;
import protocol.ConsumerCloseResponse;
import protocol.ConsumerStartRequest;
import protocol.ConsumerStartResponse;
import protocol.CloseConsumerRequest;
import protocol.CreateReceiverRequest;
import protocol.CreateReceiverResponse;
import protocol.DurableSubscribeRequest;
import protocol.DurableSubscribeResponse;
import protocol.ReceiveRequest;
import protocol.ReceiveResponse;
import protocol.ServerRequest;
import protocol.SessionAckResponse;
import protocol.SessionRecoverRequest;
import protocol.SessionRecoverResponse;
import protocol.SetListenerRequest;
import protocol.SetPrefetchResponse;
import protocol.UnsubscribeRequest;
import protocol.UnsubscribeResponse;

import java.util.ArrayList;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;
import javax.jms.TransactionInProgressException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import selector.node.QueueException;
import selector.node.SelectorSyntaxException;
import selector.node.Selector2;

public class ConsumerProxyManager {
    static Logger log = Logger.getLogger("service.ConsumerProxyMan");
    QueueSubsystem queueService;
    TopicManager topicService;
    Subsystem jmsService;
    AdvisoryService advisoryService;
    ConnectionContext sessionContext;
    /**
     * When true, no ack ids are recorded or replayed, and handleSessionRecover always fails.
     */
    boolean transacted;
    /**
     * Only compared against Session.CLIENT_ACKNOWLEDGE: that mode defers acks to handleSessionAck,
     * and every other mode acks each message right after it is sent.
     */
    int ackMode;
    /**
     * Set by close and never cleared; awaitStarted, deliverMessage and dispatchMessage check it so
     * nothing is sent after close.
     */
    boolean closed = false;
    RequestChannel dispatcher;
    /**
     * Slot index is the consumer id. Closing a consumer nulls its slot instead of removing it, so
     * the ids of other consumers keep pointing at the same slots. All access holds the list's own
     * monitor.
     */
    final NullTrackingList consumers = new NullTrackingList();
    
    /**
     * AckEntry objects in delivery order, guarded by synchronizing on the list itself; ack,
     * recover, stop and close all empty it.
     */
    final ArrayList ackEntries = new ArrayList();
    boolean started = false;
    /**
     * Monitor for the started/closed wait in awaitStarted; setStarted(true) and close notify it.
     */
    final Object lock = new Object();
    /**
     * This session's ServerRequests still waiting for the client's reply. The dispatcher is the
     * connection's, so close releases only these, not the other sessions' pushes.
     */
    final ArrayList pushes = new ArrayList();

    

    /**
     * Looks up the jms, queue, topic and advisory services from the kernel singleton by name, so
     * those services must be registered before any session is built. A service of another type
     * fails the cast here.
     */
    ConsumerProxyManager(ConnectionContext sessionContext, boolean transacted, int ackMode,
                              RequestChannel dispatcher) {
	this.sessionContext = sessionContext;
	this.transacted = transacted;
	this.ackMode = ackMode;
	this.dispatcher = dispatcher;
	jmsService = (Subsystem)Kernel.getInstance().getService("kernel$jms");
	queueService = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
	topicService = (TopicManager)Kernel.getInstance().getService("kernel$topic");
	advisoryService = (AdvisoryService)Kernel.getInstance().getService(
	    "kernel$advisory");
    }

    /**
     * Returns null both for an id at or past the end of the list and for a slot freed by
     * handleConsumerClose. Callers treat null as an unknown id. Only the upper bound is checked.
     */
    private ConsumerProxy getConsumer(int id) {
	ConsumerProxy consumer = null;
	synchronized(consumers) {
	    if (id < consumers.size()) consumer = (ConsumerProxy)consumers.get(id);
	}
	return consumer;
    }

    /**
     * Linear search, so the caller must already hold the ackEntries monitor, as handleSessionAck
     * does. A null ackid throws NullPointerException from equals.
     */
    private int findAckIndex(String ackid) {
	int index = -1;
	for (int i=0; i<ackEntries.size(); i++) {
	    if (ackid.equals(((AckEntry)ackEntries.get(i)).getAckId())) {
		index = i;
		break;
	    }
	}
	return index;
    }

    /**
     * Pairs an ack id with the consumer that delivered it, so a later session ack can replay each
     * id on the right consumer.
     */
    private class AckEntry {
	String ackId;
	ConsumerProxy consumer;

	AckEntry(String ackId, ConsumerProxy consumer) {
	    this.ackId = ackId;
	    this.consumer = consumer;
	}

	String getAckId() {
	    return ackId;
	}

	ConsumerProxy getConsumer() {
	    return consumer;
	}

	public String toString() {
	    return ackId;
	}
    }

    /**
     * Returns at once if already closed. Otherwise the loop re-checks both flags after every
     * wake-up and swallows interrupts, so the only ways out are setStarted(true) or close.
     */
    private void awaitStarted() {
	if (closed) return;
	synchronized (lock) {
	    while (!started && !closed) {
		try {
		    lock.wait();
		} catch (Exception ex) {
		}
	    }
	}
    }

    /**
     * started is written before the lock is taken. Starting wakes the waiters and, still holding
     * the lock, releases pending deliveries through flushConsumers. Stopping detaches every
     * consumer and drops the ack list, and any exception from that is ignored.
     */
    void setStarted(boolean b) {
	started = b;
	if (started) {
	    synchronized (lock) {
		try {
		    lock.notifyAll();
		} catch (Exception ex) {
		}
		flushConsumers();
	    }
	}
	else {
	    try {
		recoverConsumers();
	    } catch (Exception ex){
	    }
	}
    }

    boolean isStarted() {
	return started;
    }

    /**
     * The resource limit is checked first, and a failed check sends the failure reply at once and
     * returns. Otherwise every outcome falls through to the single resp.send at the end.
     */
    void handleQueueConsume(CreateReceiverRequest req, Entity msgCenter) {
	CreateReceiverResponse resp = (CreateReceiverResponse)req.getResponse();
	try {
	    sessionContext.getCounters().checkLimit();
	} catch (ResourceLimitException ex) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException(ex.toString()));
	    resp.send();
	    return;
	}

	QueueDestination dest = req.getDestination();
	String selStr = req.getSelector();
	int id = 0;
	String queueName = null;
	try {
	    queueName = dest.getQueueName();
	}
	catch (JMSException ex) {
	}

	try {
	    // Names are normalised to name@host. With host h1, "orders" becomes "orders@h1",
	    // "orders@h1" is kept, and "orders@h2" is rejected as a remote queue.
	    if (queueName.indexOf("@") == -1) {
		queueName += '@'+Kernel.getInstance().getHostName();
	    }
	    else if (!queueName.endsWith('@'+Kernel.getInstance().getHostName())) {
		throw new InvalidDestinationException("cannot support remote queue!");
	    }
	    // The selector is parsed before a slot is reserved, so a syntax error leaves the consumer
	    // list untouched.
	    Selector2 selector = null;
	    if (selStr != null) {
		selector = new Selector2();
		selector.parse(selStr);
	    }
	    ConsumerProxy consumer = null;
	    synchronized(consumers) {
		// The slot is reserved with null and filled only after construction, all under the list
		// monitor, so concurrent creates get distinct ids. If the constructor throws, the slot
		// stays null and getConsumer treats the id as unknown.
		id = consumers.addFillingNull(null);
		consumer = new ConsumerProxy(this, id, selector, sessionContext,
			queueName);
		consumers.set(id, consumer);
	    }
	    resp.setSuccess(true);
	    resp.setConsumerId(id);
	}
	catch (QueueException ex) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException(ex.getMessage()));
	}
	catch (SelectorSyntaxException ex) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException(ex.getMessage()));
	}
	catch (Exception ex) {
	    resp.setSuccess(false);
	    // A JMSException is passed through unchanged, and any other exception is wrapped using its
	    // toString.
	    resp.setException(ex instanceof JMSException ? (JMSException)ex :
		new JMSException(ex.toString()));
	}

	        // The entity name consumer+id matches the one handleConsumerClose removes. Failures
	        // here are only printed and do not change the success reply sent afterwards.
	        if (resp.isSuccess()) {
		    try {
			        Entity entity = new Entity("consumer" +id, "consumer" +id);
			        msgCenter.addChild(entity);

		       Attribute2 attr = new Attribute2("destination");
		       entity.addProperty(attr.getName(), attr);
		       // The String class is resolved once and cached in the static stringClass for all
		       // later attributes.
		       attr.setType(stringClass == null ?
		                        (stringClass = classForName("java.lang.String")) : stringClass);
		       attr.setDescription("目标队列");

		       attr.setValue(queueName);

		       Attribute2 attr1 = new Attribute2("selector");
		       entity.addProperty(attr1.getName(), attr1);
		       attr1.setType(stringClass == null ?
		                         (stringClass = classForName("java.lang.String")) : stringClass);
		       attr1.setDescription("选择器");

		       attr1.setValue(selStr);

		       Attribute2 attr2 = new Attribute2("type");
		       entity.addProperty(attr2.getName(), attr2);
		       attr2.setType(stringClass == null ?
		                         (stringClass = classForName("java.lang.String")) : stringClass);
		       attr2.setDescription("客户类型");

		       attr2.setValue("receiver");

		   }
		   catch (Exception ex) {
		       ex.printStackTrace();
		   }
	       }
	resp.send();
    }

    void handleDurableSubscribe(DurableSubscribeRequest req, Entity msgCenter) {
	DurableSubscribeResponse resp = (DurableSubscribeResponse)req.getResponse();
	try {
	    sessionContext.getCounters().checkLimit();
	} catch (ResourceLimitException ex) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException(ex.toString()));
	    resp.send();
	    return;
	}

	TopicDestination topic = req.getDestination();
	String selStr = req.getSelector();
	boolean noLocal = req.isNoLocal();
	String subscriptionName = req.getSubscriptionName();
	int id = 0;
        Selector2 selector = null;
	// dest keeps the topic name as the client gave it, because topic is replaced by the result of
	// ensureTopic further down.
	String durable = null, dest = null;
	try {
	    dest = topic.getTopicName();
	    if (selStr != null) {
		selector = new Selector2();
		selector.parse(selStr);
	    }
	    topic = topicService.ensureTopic(topic);
	    // The string returned by the topic service for this subscription is what the consumer is
	    // built with, together with the original topic name.
	    durable = topicService.subscribeDurable(subscriptionName, topic, 
		selector, noLocal, sessionContext);
            ConsumerProxy consumer = null;
            synchronized(consumers) {
                id = consumers.addFillingNull(null);
                consumer = new ConsumerProxy(this, id, selector, sessionContext,
                                             durable, dest);
                consumers.set(id, consumer);
            }
            resp.setSuccess(true);
            resp.setConsumerId(id);
        }
        catch (QueueException ex) {
            resp.setSuccess(false);
            resp.setException(new JMSException(ex.getMessage()));
        }
        catch (SelectorSyntaxException ex) {
            resp.setSuccess(false);
            resp.setException(new JMSException(ex.getMessage()));
        }
        catch (Exception ex) {
            resp.setSuccess(false);
            resp.setException(ex instanceof JMSException ? (JMSException)ex :
		new JMSException(ex.toString()));
	}

	// The entity is keyed by subscription name rather than consumer id, so closing the consumer
	// does not remove it. handleUnsubscribe removes it.
	if (resp.isSuccess()) {
	    try {
		Entity entity = new Entity("durable_" +subscriptionName, "durable_" +subscriptionName);
		msgCenter.addChild(entity);

		Attribute2 attr = new Attribute2("destination");
		entity.addProperty(attr.getName(), attr);
		attr.setType(stringClass == null ?
		                 (stringClass = classForName("java.lang.String")) : stringClass);
		attr.setDescription("目标主题");

		// This reads the topic returned by ensureTopic, not the name the client sent.
		attr.setValue(topic.getTopicName());

		Attribute2 attr1 = new Attribute2("selector");
		entity.addProperty(attr1.getName(), attr1);
		attr1.setType(stringClass == null ?
		                  (stringClass = classForName("java.lang.String")) : stringClass);
		attr1.setDescription("选择器");

		attr1.setValue(selStr);

		Attribute2 attr2 = new Attribute2("type");
		entity.addProperty(attr2.getName(), attr2);
		attr2.setType(stringClass == null ?
				  (stringClass = classForName("java.lang.String")) : stringClass);
		attr2.setDescription("客户类型");

		attr2.setValue("durable subscriber");

	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
	resp.send();
    }

    void handleUnsubscribe(UnsubscribeRequest req, Entity msgCenter) {
	UnsubscribeResponse resp = (UnsubscribeResponse)req.getResponse();
	String subscriptionName = req.getSubscriptionName();
	// The durable's destination is read before unsubscribing so the advisory below can name it.
	String dest = topicService.getDurableName(subscriptionName, sessionContext);
	try {
	    topicService.unsubscribeDurable(subscriptionName, sessionContext);
	    resp.setSuccess(true);
	}
	catch (Exception ex) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException(ex.toString()));
	}

	// Only a successful unsubscribe removes the durable_ entity that handleDurableSubscribe added.
	if (resp.isSuccess()) {
		msgCenter.removeChild("durable_" +subscriptionName);
	}
	// The reply goes out first. The removal advisory is then published whether or not the
	// unsubscribe succeeded.
	resp.send();

	//announce advisory message
	advisoryService.publish(dest, sessionContext.getClientId(), 
	    AdvisoryService.topicType, AdvisoryService.consumerType,
	    AdvisoryService.removeType);
    }

    void handleConsume(ConsumeRequest req, Entity msgCenter) {
	ConsumeResponse resp = (ConsumeResponse)req.getResponse();
	try {
	    sessionContext.getCounters().checkLimit();
	} catch (ResourceLimitException ex) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException(ex.toString()));
	    resp.send();
	    return;
	}

	TopicDestination dest = req.getDestination();
	String
	    selStr = req.getSelector();
	boolean noLocal = req.isNoLocal();
	Selector2 selector = null;
	int id = 0; 
	String topic = null;
	try {
	    topic = dest.getTopicName();
	    if (selStr != null) {
		selector = new Selector2();
		selector.parse(selStr);
	    }
	    // Type 1 takes the topic path: a fresh temporary queue receives this subscriber's copies.
	    // Any other type consumes directly from the queue named in the destination.
	    if (dest.getType() == 1) {
		dest = topicService.ensureTopic(dest);
                String queue = queueService.createTemporaryQueue();
                int pri = 0;
                try {
                    // The selector and noLocal are handed to the topic service, and the proxy is
                    // built with a null selector. The returned priority is kept on the proxy, and
                    // close later uses it to remove the subscriber.
                    pri = topicService.addSubscriber(dest, selector, noLocal, queue, sessionContext);
                }
                catch (AuthException ex) {
                    // The temporary queue is purged before the auth failure is rethrown. The outer
                    // catch then turns it into a failed reply.
                    queueService.purgeQueue(queue);
                    throw ex;
                }
                ConsumerProxy consumer = null;
                synchronized(consumers) {
                    id = consumers.addFillingNull(null);
                    consumer = new ConsumerProxy(this, id, null, sessionContext,
                                                 queue, pri, topic);
                    consumers.set(id, consumer);
                }
            }
            else {// queue
                String queue = dest.getQueueName();
		ConsumerProxy consumer = null;
		synchronized(consumers) {
		    id = consumers.addFillingNull(null);
		    consumer = new ConsumerProxy(this, id, selector, sessionContext,
			queue, true, topic);
		    consumers.set(id, consumer);
		}
            }
            resp.setSuccess(true);
            resp.setConsumerId(id);
        }
        catch (QueueException ex) {
            resp.setSuccess(false);
            resp.setException(new JMSException(ex.getMessage()));
        }
        catch (SelectorSyntaxException ex) {
            resp.setSuccess(false);
            resp.setException(new JMSException(ex.getMessage()));
        }
        catch (Exception ex) {
            resp.setSuccess(false);
            // Here every exception, JMSException included, is wrapped using its toString.
            resp.setException(new JMSException(ex.toString()));
        }

	if (resp.isSuccess()) {
	    try {
		Entity entity = new Entity("consumer" +id, "consumer" +id);
		msgCenter.addChild(entity);

		Attribute2 attr = new Attribute2("destination");
		entity.addProperty(attr.getName(), attr);
		attr.setType(stringClass == null ?
		                 (stringClass = classForName("java.lang.String")) : stringClass);
		attr.setDescription("目标主题");

		attr.setValue(topic);

				Attribute2 attr1 = new Attribute2("selector");
		entity.addProperty(attr1.getName(), attr1);
		attr1.setType(stringClass == null ?
		                  (stringClass = classForName("java.lang.String")) : stringClass);
		attr1.setDescription("选择器");

		attr1.setValue(selStr);

		Attribute2 attr2 = new Attribute2("type");
		entity.addProperty(attr2.getName(), attr2);
		attr2.setType(stringClass == null ?
		                  (stringClass = classForName("java.lang.String")) : stringClass);
		attr2.setDescription("客户类型");

		attr2.setValue("subsriber");

	    }
	    catch (Exception ex) {
		ex.printStackTrace();
	    }
	}
	resp.send();
    }

    /**
     * The slot is nulled under the list monitor before the consumer is closed, so concurrent
     * lookups no longer find it.
     */
    void handleConsumerClose(CloseConsumerRequest req, Entity msgCenter) {
	ConsumerCloseResponse resp = (ConsumerCloseResponse)req.getResponse();
	int id = req.getConsumerId();
	ConsumerProxy consumer = getConsumer(id);
	if (consumer == null) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException("No this consumer id: " +id));
	}
	else {
	    synchronized (consumers) {
		consumers.set(id, null);
	    }
            consumer.close();
            int priority = consumer.getPriority();
            // A priority other than -1 marks a topic subscriber that owns a temporary queue. The
            // subscriber is removed, and a failed purge of its queue is only logged at WARN.
            if (priority != -1) {
                topicService.removeSubscriber(priority);
                try {
                    queueService.purgeQueue(consumer.getDestination());
                }
                catch (Exception ex) {
                    if (log.isEnabledFor(Priority.WARN)) {
			log.warn("Exception:" +ex.getMessage());
		    }
		}
            }
            // Only the consumer+id entity is removed, so a durable subscriber's durable_ entity
            // remains.
            msgCenter.removeChild("consumer" +id);
	    resp.setSuccess(true);
	}
	resp.send();
    }



    /**
     * Nothing is sent here on success: resp is handed to the consumer, either for asynchronous
     * delivery or with the client's timeout. Only lookup and call failures reply immediately.
     */
    void handleReceive(ReceiveRequest req) {
	ReceiveResponse resp = (ReceiveResponse)req.getResponse();
	int id = req.getConsumerId();
	ConsumerProxy consumer = getConsumer(id);
	if (consumer == null) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException("Consumer id: " +id +"is invalid!"));
	    resp.send();
	}
	else {
	    boolean async = req.isAsync();
	    long timeout = req.getTimeout();
	    try {
		if (async) consumer.receiveAsync(resp);
		else consumer.receiveWithTimeout(resp, timeout);
	    }
	    catch (Exception ex) {
		resp.setSuccess(false);
		resp.setException(new JMSException("Error in consuming message: " +ex));
		resp.send();
	    }
	}
    }

    /**
     * The ack id is recorded before waiting for start, so handleSessionAck can see it even before
     * the reply is sent. A null message skips both the ack record and the wait.
     */
    void deliverMessage(ConsumerProxy consumer, ReceiveResponse resp, Message m) {
	if (resp.isSuccess()) {
	    resp.setMessage((JmsMessage)m);
	    if (!transacted && m != null && ackMode == Session.CLIENT_ACKNOWLEDGE) {
		synchronized (ackEntries) {
		    try {
			ackEntries.add(new AckEntry(
			    m.getStringProperty("JMS_ILINK_ASID"), consumer));
		    }
		    catch (Exception ex) {
		    }
		}
	    }
	}
	if (m != null) awaitStarted();//wait startup
	// After close the reply is dropped rather than sent.
	if (closed) return;
	// In non-transacted, non-client-ack modes the message is acknowledged by passing its ack id to
	// setSelector before the reply is sent. A failure there turns the reply into an error.
	if (m != null && !transacted && ackMode != Session.CLIENT_ACKNOWLEDGE) {
	    try {
		consumer.setSelector(m.getStringProperty("JMS_ILINK_ASID"));
	    }
	    catch (Exception ex) {
		resp.setSuccess(false);
		resp.setException(new JMSException(ex.toString()));
	    }
	}
        resp.send();

    }

    void handleSetPrefetch(SetListenerRequest req) {
        SetPrefetchResponse resp = (SetPrefetchResponse)req.getResponse();
	int id = req.getConsumerId();
	ConsumerProxy consumer = getConsumer(id);
	if (consumer == null) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException("Consumer id: " +id +"is invalid!"));
	}
	else {
	    int window = req.getWindowSize();
	    int count = req.getWindowCount();
            try {
                consumer.setWindow(window, count);
                resp.setSuccess(true);
            }
            catch (Exception ex) {
                resp.setSuccess(false);
                resp.setException(new JMSException(ex.toString()));
            }
        }
        resp.send();
	// The success check also guarantees consumer is non-null. unregister is called only after the
	// reply has gone out and only while the session is started.
	if (resp.isSuccess() && started) {
	    consumer.unregister();
	}
    }


    /**
     * Looks up the consumer and calls reset on it. An unknown id or a reset failure yields an
     * error reply.
     */
    void handleConsumerStart(ConsumerStartRequest req) {
	ConsumerStartResponse resp = (ConsumerStartResponse)req.getResponse();
	int id = req.getConsumerId();
	ConsumerProxy consumer = getConsumer(id);
	if (consumer == null) {
	    resp.setSuccess(false);
	    resp.setException(new JMSException("Consumer id: " +id +"is invalid!"));
	}
	else {
	    try {
		consumer.reset();
		resp.setSuccess(true);
	    }
	    catch (Exception ex) {
		resp.setSuccess(false);
		resp.setException(new JMSException(ex.toString()));
	    }
	}
	resp.send();
    }

    /**
     * Unsubscribes each live consumer, then drops pending acks. An exception from any consumer
     * ends the loop and propagates, and the ack list is then left as it was.
     */
    void stopConsumers() throws Exception {
        synchronized(consumers) {
            for (int index=0; index<consumers.size(); index++) {
                ConsumerProxy consumer = (ConsumerProxy)consumers.get(index);
		if (consumer != null) consumer.unsubscribe();
            }
        }
	synchronized (ackEntries) {
	    ackEntries.clear();
	}
    }

    /**
     * Detaches each live consumer and drops pending acks. setStarted(false) calls this and ignores
     * its exceptions.
     */
    void recoverConsumers() throws Exception {
        synchronized(consumers) {
            for (int index=0; index<consumers.size(); index++) {
                ConsumerProxy consumer = (ConsumerProxy)consumers.get(index);
		if (consumer != null) consumer.detach();
            }
        }
	synchronized (ackEntries) {
	    ackEntries.clear();
	}
    }

    /**
     * Calls unregisterPending on each live consumer. It runs on start and after a recover reply.
     */
    void flushConsumers() {
	synchronized(consumers) {
	    for (int index=0; index<consumers.size(); index++) {
		ConsumerProxy consumer = (ConsumerProxy)consumers.get(index);
		if (consumer != null) consumer.unregisterPending();
	    }
	}
    }

    /**
     * Acknowledging any one known id acknowledges every outstanding entry, in delivery order. With
     * entries a, b, c, an ack for b replays a, b and c. An unknown id, or a session that is
     * transacted or not client-ack, just gets success.
     */
    void handleSessionAck(AckRequest req) {
	SessionAckResponse resp = (SessionAckResponse)req.getResponse();
	resp.setSuccess(true);
	if (!transacted && ackMode == Session.CLIENT_ACKNOWLEDGE) {
	    synchronized (ackEntries) {
		if (findAckIndex(req.getAckId()) != -1) {
		    try {
			for (int i=0; i<ackEntries.size(); i++) {
			    AckEntry entry = (AckEntry)ackEntries.get(i);
			    String ackId = entry.getAckId();
			    ConsumerProxy consumer = entry.getConsumer();
			    consumer.setSelector(ackId);
			}
			// Cleared only if every replay succeeded. After a failure, the entries already
			// replayed stay in the list.
			ackEntries.clear();
		    }
		    catch (Exception ex) {
			resp.setSuccess(false);
			resp.setException(new JMSException(ex.toString()));
		    }
		}
	    }
	}
	resp.send();
    }

    void handleSessionRecover(SessionRecoverRequest req) {
	SessionRecoverResponse resp = (SessionRecoverResponse)req.getResponse();
	resp.setSuccess(true);
	// Recover detaches every consumer. One failure marks the reply failed, but the loop still goes
	// on to the rest.
	if (!transacted) {
	    synchronized (consumers) {
		for (int i=0; i<consumers.size(); i++) {
		    ConsumerProxy consumer = (ConsumerProxy)consumers.get(i);
		    if (consumer != null) {
			try {
			    consumer.detach();
			}
			catch (Exception ex) {
			    resp.setSuccess(false);
			    resp.setException(new JMSException(ex.toString()));
			}
		    }
		}
	    }
	    synchronized (ackEntries) {
		ackEntries.clear();
	    }
	}
	else {
	    resp.setSuccess(false);
	    resp.setException(
		new TransactionInProgressException("Can not recover transacted session!"));
	}
	resp.send();
	// Flushing after the reply means redelivered messages reach the client after it has seen the
	// recover response.
	if (!transacted) flushConsumers();
    }

    /**
     * Pushes one message to the client as a request that expects a reply. The ack id is recorded
     * before waiting for start, as in deliverMessage.
     */
    void dispatchMessage(int cookie, int conId, int consumerId, String ackId, Message msg) {
	ServerRequest message = new ServerRequest(cookie, conId, (JmsMessage)msg);
	if (!transacted && ackId != null && ackMode == Session.CLIENT_ACKNOWLEDGE) {
	    synchronized (ackEntries) {
		ackEntries.add(new AckEntry(ackId, getConsumer(consumerId)));
	    }
	}
	message.setReplyExpected(true);
	awaitStarted();
	try {
	    // A close during the wait skips the send. The finally block still runs but finds nothing
	    // to remove.
	    if (!closed) {
		// The push is listed only while sendRequest runs, so close can cancel just this session's
		// outstanding pushes on the shared dispatcher.
		synchronized (pushes) {
		    pushes.add(message);
		}
		dispatcher.sendRequest(message);
		// For non-client-ack modes the message is acknowledged after the send. A missing consumer
		// or any setSelector error is ignored.
		if (!transacted && ackMode != Session.CLIENT_ACKNOWLEDGE) {
		    synchronized(consumers) {
			try {
			    ((ConsumerProxy)consumers.get(consumerId)).setSelector(ackId);
			}
			catch (Exception e) {
			}
		    }
		}
	    }
	}
        catch (DispatchTimeoutException f) {
	    if (log.isEnabledFor(Priority.WARN)) {
		log.warn("Exception: timeout");
	    }
        }
	catch (JMSException ee) {
	    if (log.isEnabledFor(Priority.WARN)) {
		log.warn("Exception: timeout");
	    }
	}	
	finally {
	    synchronized (pushes) {
		pushes.remove(message);
	    }
	}
    }

    /**
     * The closed flag is set first, so waiters and later deliveries stop. Consumers are closed and
     * subscribers removed, with purge failures ignored. Finally this session's pushes still waiting
     * for a reply are released and every thread in awaitStarted is woken.
     */
    void close() {
        if (log.isDebugEnabled()) log.debug("ConsumerProxyManager being closed");
	closed = true;
        synchronized(consumers) {
            for (int index=0; index<consumers.size(); index++) {
                ConsumerProxy consumer = (ConsumerProxy)consumers.get(index);
		if (consumer != null) {
		    consumer.close();
		    int priority = consumer.getPriority();
		    if (priority != -1) {
			topicService.removeSubscriber(priority);
			try {
			    queueService.purgeQueue(consumer.getDestination());
			}
			catch (Exception ex) {
			}
		    }
		}
            }
	    // Clearing the list makes every earlier id fail getConsumer's bound check.
	    consumers.clear();
        }
	synchronized (ackEntries) {
	    ackEntries.clear();
	}
	synchronized (pushes) {
	    for (int i=0; i<pushes.size(); i++) dispatcher.cancelRequest((ServerRequest)pushes.get(i));
	}
	synchronized (lock) {
	    // started is reset under the lock before notifyAll. Woken waiters then leave awaitStarted
	    // because closed is already true.
	    started = false;
	    try {
		lock.notifyAll();
	    }
	    catch (Exception ex) {
	    }
	}
    }

      static Class stringClass;
   
      /**
       * Turns the checked ClassNotFoundException into NoClassDefFoundError, so the lookup can sit
       * inside the conditional expressions that fill stringClass.
       */
      static Class classForName(String name) {
	try {
	  return Class.forName(name);
	}
	catch (ClassNotFoundException ex) {
	  throw new NoClassDefFoundError(ex.getMessage());
	}  
}
}
