package app.jmssession;

import auth.ConnectionContext;

import browser.MessageIterator;

import com.evvodex.Kernel;
import com.evvodex.jms.QueueDestination;

import app.core.NullTrackingList;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import app.kernel.Attribute2;
import app.kernel.Entity;

import messages.JmsMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import protocol.Acknowledgement;
import protocol.MessageSink;
import protocol.RequestChannel;

import app.queue.QueueSubsystem;

import request.AckRequest;
import request.BrowserCreateReply;
import request.BrowserCreateRequest;
import request.BrowserNextReply;
import request.BrowserNextRequest;
import request.CloseBrowserReply;
import request.CloseBrowserRequest;
import request.CloseConsumerRequest;
import request.CloseProducerRequest;
import request.ConsumeRequest;
import request.ConsumerStartRequest;
import request.CreateReceiverRequest;
import request.CreateSenderRequest;
import request.CreateTopicProducerRequest;
import request.DurableSubscribeRequest;
import request.EndTransactionReply;
import request.EndTransactionRequest;
import request.ExecuteReply;
import request.ExecuteRequest;
import request.ReceiveRequest;
import request.RequestAdapter;
import request.RoutingEnvelope;
import request.SessionRecoverRequest;
import request.SetListenerRequest;
import request.UnsubscribeRequest;

import selector.node.QueueException;
import selector.node.Selector2;
import selector.node.SelectorSyntaxException;

import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

/**
 * One JMS session. Incoming requests are queued on a thread pool chosen by type and then run
 * through MessageDispatcher.
 */
public class SessionService implements MessageSink {

	static Logger log = Logger.getLogger("service.SessServ");

	QueueSubsystem queueManager;

	Subsystem jmsService;

	PoolManager threadPool;

	ConnectionContext connectionInfo;

	int sessionId;

	boolean transacted;

	int ackMode;

	RequestChannel channel;

	ProducerProxyManager messageStore;

	ConsumerProxyManager sessionHandler;

	NullTrackingList consumers;

	Pool consumerPool;

	Pool producerPool;

	boolean closed, suspended;

	MessageDispatcher dispatcher;

	Pool sessionPool;

	Entity destinationRegistry;

	SessionService(ConnectionContext info, int sessionId, boolean transacted,
			int acknowledgeMode, RequestChannel request,
			Entity destinationRegistry) throws Exception {
		this.destinationRegistry = destinationRegistry;
		consumers = new NullTrackingList();
		closed = suspended = false;
		connectionInfo = info;
		this.sessionId = sessionId;
		this.transacted = transacted;
		this.ackMode = acknowledgeMode;
		channel = request;

		dispatcher = new MessageDispatcher();
		jmsService = (Subsystem) Kernel.getInstance().getService(
				"kernel$jms");

		queueManager = (QueueSubsystem) Kernel.getInstance().getService(
				"kernel$queue");

		threadPool = (PoolManager) Kernel.getInstance().getService(
				"kernel$threadpool");
		sessionPool = threadPool.getPool("ServiceSessionPOOL");
		producerPool = threadPool.getPool("ClientProducerPOOL");
		consumerPool = threadPool.getPool("ClientConsumerPOOL");
		messageStore = new ProducerProxyManager(info, transacted);
		sessionHandler = new ConsumerProxyManager(info, transacted,
				acknowledgeMode, request);
	}

	public void setSuspended(boolean b) {
		suspended = b;
		sessionHandler.setStarted(b);
	}

	public boolean isClosed() {
		return closed;
	}

	void deliver(CloseConsumerRequest ack) {
		sessionHandler.handleConsumerClose(ack, destinationRegistry);
	}


	/**
	 * Runs at most once; later calls return early. Both managers are set to null, so any request
	 * routed to them after close will throw.
	 */
	synchronized void close() {
		if (log.isDebugEnabled()) {
			log.debug("SessionService being closed");
		}
		if (closed) {
			return;
		}
		sessionHandler.close();
		messageStore.close();
		sessionHandler = null;
		messageStore = null;

		MessageIterator it;
		// Slots may be null where closeBrowser freed them. A failing close is logged and the loop
		// goes on, so the remaining browsers still get closed.
		for (int i = 0; i < consumers.size(); i++) {
			it = (MessageIterator) consumers.get(i);
			if (it != null && !it.isClosed()) {
				try {
					it.close();
				}
				catch (Exception e) {
					if (log.isEnabledFor(Priority.WARN)) {
						log.warn("Exception:" + e.getMessage());
					}
				}
			}
		}
		consumers.clear();
		destinationRegistry.clear();
		closed = true;
	}

	/**
	 * Replies exactly once. Non-transacted sessions ignore the bodies but still stop consumers.
	 */
	private void processBatch(ExecuteRequest req) {
		ExecuteReply rep = (ExecuteReply) req.getReply();
		rep.setSuccess(true);

		if (transacted) {
			try {
				Object[] a = req.getBodies();
				req.setBodies(null);
				// Each body holds the producer id as an int, then the message type as an int for
				// JmsMessage.create, then the message itself. Each slot is nulled once it is
				// delivered, so that body can be collected while the rest of the batch is
				// processed.
				for (int i = 0; i < a.length; i++) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							(byte[]) a[i]);
					DataInputStream s = new DataInputStream(
							new BufferedInputStream(bais));

					int pid = s.readInt();
					JmsMessage r = JmsMessage.create(s.readInt());
					r.read(s);

					messageStore.deliverMessage(pid, r);
					s.close();
					bais = null;
					s = null;
					a[i] = null;
				}
				a = null;
				rep.setResult(messageStore.pruneProducers());
			}
			catch (Exception e) {
				// Errors from flushAll are dropped, so the reply carries the original error,
				// wrapped unless it is already a JMSException.
				try {
					messageStore.flushAll();
				}
				catch (Exception e2) {
				}
				rep.setSuccess(false);
				rep.setException((e instanceof JMSException) ? e : new JMSException(
						e.toString()));
			}
		}

		try {
			sessionHandler.stopConsumers();
		}
		catch (Exception e) {
			try {
				sessionHandler.recoverConsumers();
			}
			catch (Exception e2) {
			}
			// A failure here replaces any batch error already set on the reply.
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}
		rep.send();
	}

	private void endTransaction(EndTransactionRequest req) {
		EndTransactionReply rep = (EndTransactionReply) req.getReply();
		rep.setSuccess(true);
		// Both steps always run. If both fail, the second exception overwrites the first.
		if (transacted) {
			// FLUSH
			try {
				messageStore.flushAll();
			}
			catch (Exception e) {
				rep.setSuccess(false);
				rep.setException(new JMSException(e.toString()));
			}

			try {
				sessionHandler.recoverConsumers();
			}
			catch (Exception e) {
				rep.setSuccess(false);
				rep.setException(new JMSException(e.toString()));
			}
		}
		rep.send();
	}

	private void handleBrowse(BrowserCreateRequest req) {
		BrowserCreateReply rep = (BrowserCreateReply) req.getReply();

		QueueDestination queue = req.getDestination();
		String ss = req.getSelector();
		Selector2 sel = null;
		String queueName = null;
		try {
			queueName = queue.getQueueName();
		}
		catch (JMSException e1) {
		}

		int id = 0;
		try {
			// The selector is parsed before the queue is checked, so a bad selector is reported
			// even for an unknown queue.
			if (ss != null) {
				sel = new Selector2();
				sel.parse(ss);
			}

			if (!queueManager.isQueueRunning(queueName)) {
				rep.setSuccess(false);
				rep.setException(new InvalidDestinationException(queueName
						+ "is invalid destination!"));
			}
			else {
				MessageIterator objk = queueManager.openBrowser(queueName,
						connectionInfo, sel);
				// This list index is the browser id the client uses later. It also names the
				// "browser" + id registry entry that closeBrowser removes.
				id = consumers.addFillingNull(objk);
				rep.setSuccess(true);
				rep.setId(id);
			}
		}
		catch (QueueException e) {
			rep.setSuccess(false);
			rep.setException(e);
		}
		catch (SelectorSyntaxException sse) {
			rep.setSuccess(false);
			rep.setException(new JMSException(sse.getMessage()));
		}
		catch (Exception e) {
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}

		if (rep.isSuccess()) {
			try {
				String z = "browser" + id;
				Entity en = new Entity(z, z);
				destinationRegistry.addChild(en);

				Attribute2 key = new Attribute2("destination");
				en.addProperty(key.getName(), key);
				key.setType(String.class);
				key.setDescription("目标主题");
				key.setValue((Object) queueName);

				key = new Attribute2("selector");
				en.addProperty(key.getName(), key);
				key.setType(String.class);
				key.setDescription("选择器");
				key.setValue((Object) ss);

				key = new Attribute2("type");
				en.addProperty(key.getName(), key);
				key.setType(String.class);
				key.setDescription("客户类型");
				key.setValue((Object) "browser");

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		rep.send();
	}

	private void receiveMessage(BrowserNextRequest req) {
		BrowserNextReply rep = (BrowserNextReply) req.getReply();
		int id = req.getBrowserId();
		try {
			// An unknown id or a freed slot makes this throw. The client then gets a failed reply
			// instead of an exception.
			Message r = ((MessageIterator) consumers.get(id)).nextMessage();
			rep.setSuccess(true);
			rep.setResult((JmsMessage) r);
		}
		catch (Exception e) {
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}
		rep.send();
	}

	private void closeBrowser(CloseBrowserRequest req) {
		CloseBrowserReply rep = (CloseBrowserReply) req.getReply();
		int id = 0;
		try {
			id = req.getBrowserId();
			MessageIterator it = (MessageIterator) consumers.get(id);
			if (!it.isClosed()) {
				it.close();
			}
			// The slot is set to null rather than removed, so the ids of the other browsers, which
			// are list indexes, stay valid.
			consumers.set(id, null);
			rep.setSuccess(true);
		}
		catch (Exception e) {
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}

		// The registry entry is removed only when the close succeeded.
		if (rep.isSuccess()) {
			destinationRegistry.removeChild("browser" + id);
		}
		rep.send();
	}

	public void dispatchMessage(Acknowledgement ack) {
		// The pool choice here must stay in step with ClientTask.getPoolName.
		if (ack.getType() == 45) {
			// run in dedicated pool for producer
			producerPool.submit(new ClientTask(ack));
		} else if (ack.getType() == 15) {
			// run in dedicated pool for consumer
			consumerPool.submit(new ClientTask(ack));
		} else
			sessionPool.submit(new ClientTask(ack));
	}

	private class ClientTask implements Task {

		Acknowledgement message;

		ClientTask(Acknowledgement msg) {
			message = msg;
		}

		/**
		 * Tasks still queued when the session closes are skipped. run checks the flag again in
		 * case close happened after scheduling.
		 */
		public boolean shouldRun() {
			return !closed;
		}

		public boolean isLongRunning() {
			return (message.getType() == 45);
		}

		public String getPoolName() {
			if (message.getType() == 45) {
				return "ClientProducerPOOL";
			} else if (message.getType() == 15) {
				return "ClientConsumerPOOL";
			}
			return "ServiceSessionPOOL";
		}

		public String getDescription() {
			return "JMS session service ";
		}

		/**
		 * Cancelling any single task closes the whole session.
		 */
		public void cancel() {
			close();
		}

		public void run() {
			if (closed)
				return;
			message.accept(dispatcher);
		}
	}

	/**
	 * Each override is selected by its parameter type, so read the request class rather than the
	 * method name.
	 */
	class MessageDispatcher extends RequestAdapter {

		public void routeAck(AckRequest ev) {
			sessionHandler.handleSessionAck(ev);
		}

		public void routeBrowse(CloseBrowserRequest ev) {
			closeBrowser(ev);
		}

		/**
		 * Does the same as deliver(CloseConsumerRequest).
		 */
		public void routeSessionMessage(CloseConsumerRequest ev) {
			sessionHandler.handleConsumerClose(ev, destinationRegistry);
		}

		public void routeConsumerMessage(CloseProducerRequest ev) {
			messageStore.closeProducer(ev, destinationRegistry);
		}

		public void routeBatch(ExecuteRequest ev) {
			processBatch(ev);
		}

		public void routeControl(ReceiveRequest ev) {
			sessionHandler.handleReceive(ev);
		}

		public void routeBrowserCreate(BrowserCreateRequest ev) {
			handleBrowse(ev);
		}

		public void routeSessionCommand(CreateReceiverRequest ev) {
			sessionHandler.handleQueueConsume(ev, destinationRegistry);
		}

		public void routeConsumerCommand(CreateSenderRequest ev) {
			messageStore.createQueueProducer(ev, destinationRegistry);
		}

		public void routeStoreCommand(CreateTopicProducerRequest ev) {
			messageStore.createTopicProducer(ev, destinationRegistry);
		}

		public void routeTransactionCommand(ConsumeRequest ev) {
			sessionHandler.handleConsume(ev, destinationRegistry);
		}

		public void routeQueueCommand(DurableSubscribeRequest ev) {
			sessionHandler.handleDurableSubscribe(ev, destinationRegistry);
		}

		public void routeProducerCommand(UnsubscribeRequest ev) {
			sessionHandler.handleUnsubscribe(ev, destinationRegistry);
		}

		public void routeReceive(BrowserNextRequest ev) {
			receiveMessage(ev);
		}

		public void routeStoreMessage(RoutingEnvelope ev) {
			messageStore.sendMessage(ev);
		}

		public void routeDeliveryCommand(SessionRecoverRequest ev) {
			sessionHandler.handleSessionRecover(ev);
		}

		public void routeAckCommand(ConsumerStartRequest ev) {
			sessionHandler.handleConsumerStart(ev);
		}

		public void routeEndTransaction(EndTransactionRequest ev) {
			endTransaction(ev);
		}

		public void routeCloseCommand(SetListenerRequest ev) {
			sessionHandler.handleSetPrefetch(ev);
		}
	}
}
