/*
 * Serves one JMS session on the server side. deliver(Acknowledgement) wraps each incoming request
 * in a ClientTask and submits it to one of three pools chosen by request type; the task then has
 * the request call back into MessageDispatcher, which routes it to the producer manager
 * (messageStore), the consumer manager (sessionHandler) or the local browser, batch and rollback
 * methods. Each open browser lives in the consumers list under the id sent to the client, and is
 * mirrored as a child entity "browserN" in destinationRegistry. close() nulls both managers and
 * sets closed, after which queued tasks do nothing.
 */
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

import message.JmsMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import dispatch.Acknowledgement;
import dispatch.MessageSink;
import dispatch.RequestChannel;

import app.queue.QueueSubsystem;

import protocol.AckRequest;
import protocol.CreateBrowserResponse;
import protocol.CreateBrowserRequest;
import protocol.BrowseResponse;
import protocol.BrowseRequest;
import protocol.CloseBrowserResponse;
import protocol.CloseBrowserRequest;
import protocol.CloseConsumerRequest;
import protocol.CloseProducerRequest;
import protocol.ConsumeRequest;
import protocol.ConsumerStartRequest;
import protocol.CreateReceiverRequest;
import protocol.CreateSenderRequest;
import protocol.CreatePublisherRequest;
import protocol.DurableSubscribeRequest;
import protocol.RollbackResponse;
import protocol.RollbackRequest;
import protocol.ExecuteResponse;
import protocol.ExecuteRequest;
import protocol.ReceiveRequest;
import protocol.AbstractRequestHandler;
import protocol.RoutingEnvelope;
import protocol.SessionRecoverRequest;
import protocol.SetListenerRequest;
import protocol.UnsubscribeRequest;

import selector.node.QueueException;
import selector.node.Selector2;
import selector.node.SelectorSyntaxException;

import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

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

	/**
	 * Open browsers indexed by browser id. closeBrowser stores null in a slot instead of removing
	 * it, so the indexes of other browsers, which are their ids, do not shift.
	 */
	NullTrackingList consumers;

	Pool consumerPool;

	Pool producerPool;

	/**
	 * closed is set only at the very end of close(), and ClientTask checks it both in shouldRun
	 * and in run.
	 */
	boolean closed, suspended;

	MessageDispatcher dispatcher;

	Pool sessionPool;

	Entity destinationRegistry;

	/**
	 * Fetches the jms, queue and thread-pool services from the kernel by name and takes the three
	 * pools named in deliver(Acknowledgement), so those services and pools must exist before a
	 * session is built.
	 */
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

	/**
	 * The same flag is passed unchanged to sessionHandler.setStarted.
	 */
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
	 * Synchronized and guarded by closed, so a second call returns early. Both managers are closed
	 * before being nulled, then each non-null browser that is still open is closed; a failing
	 * browser is only logged, so the rest still get closed.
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
	 * Commits a transacted session's batch. Each body is a byte array holding a producer id int, a
	 * message type int and then the serialized message; it is decoded and handed to messageStore
	 * under that producer id. Example: with three bodies where the second fails to decode, the
	 * first is already delivered, the third is never read, flushAll is tried and the response
	 * reports failure. Non-transacted sessions skip straight to stopping consumers.
	 */
	private void processBatch(ExecuteRequest req) {
		ExecuteResponse rep = (ExecuteResponse) req.getResponse();
		rep.setSuccess(true);

		if (transacted) {
			try {
				Object[] a = req.getBodies();
				// Bodies are detached from the request and each slot is nulled once decoded, so
				// processed arrays become unreachable while the rest of the batch runs.
				req.setBodies(null);
				for (int i = 0; i < a.length; i++) {
					ByteArrayInputStream bais = new ByteArrayInputStream(
							(byte[]) a[i]);
					DataInputStream s = new DataInputStream(
							new BufferedInputStream(bais));

					int pid = s.readInt();
					JmsMessage r = JmsMessage.create(s.readInt());
					r.readFrom(s);

					messageStore.deliverMessage(pid, r);
					s.close();
					bais = null;
					s = null;
					a[i] = null;
				}
				a = null;
				// The value from pruneProducers goes back to the client as the response delay.
				rep.setDelay(messageStore.pruneProducers());
			}
			catch (Exception e) {
				// A failure inside flushAll is ignored so the original error is the one reported;
				// it is wrapped in a JMSException unless it already is one.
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

		// Runs even after a failed send. If stopping consumers throws, recoverConsumers is tried
		// and this exception replaces any earlier one in the response.
		try {
			sessionHandler.stopConsumers();
		}
		catch (Exception e) {
			try {
				sessionHandler.recoverConsumers();
			}
			catch (Exception e2) {
			}
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}
		// Exactly one response is sent, whatever failed above.
		rep.send();
	}

	/**
	 * For transacted sessions, flushAll runs and then recoverConsumers runs even if the first step
	 * failed; if both fail, the second exception is the one reported. Non-transacted sessions get
	 * success without any work.
	 */
	private void endTransaction(RollbackRequest req) {
		RollbackResponse rep = (RollbackResponse) req.getResponse();
		rep.setSuccess(true);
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

	/**
	 * Opens a queue browser. queueName stays null if getQueueName throws. The selector is parsed
	 * before the queue check, so a bad selector is reported as a JMSException even for an unknown
	 * queue.
	 */
	private void handleBrowse(CreateBrowserRequest req) {
		CreateBrowserResponse rep = (CreateBrowserResponse) req.getResponse();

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
				// The index returned here is the browser id the client uses in later browse and
				// close requests.
				id = consumers.addFillingNull(objk);
				rep.setSuccess(true);
				rep.setBrowserId(id);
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

		// The registry entry is added only after a successful open. A failure here is printed and
		// does not change the success already set.
		if (rep.isSuccess()) {
			try {
				String z = "browser" + id;
				Entity en = new Entity(z, z);
				destinationRegistry.addChild(en);

				Attribute2 key = new Attribute2("destination");
				en.addProperty(key.getName(), key);
				key.setType(String.class);
				key.setDescription("目标主题");
				key.setValue(queueName);

				key = new Attribute2("selector");
				en.addProperty(key.getName(), key);
				key.setType(String.class);
				key.setDescription("选择器");
				key.setValue(ss);

				key = new Attribute2("type");
				en.addProperty(key.getName(), key);
				key.setType(String.class);
				key.setDescription("客户类型");
				key.setValue("browser");

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		rep.send();
	}

	/**
	 * Returns the next message of the given browser. Any exception, including one from a nulled or
	 * unknown id, becomes a failed response instead of propagating.
	 */
	private void receiveMessage(BrowseRequest req) {
		BrowseResponse rep = (BrowseResponse) req.getResponse();
		int id = req.getBrowserId();
		try {
			Message r = ((MessageIterator) consumers.get(id)).nextMessage();
			rep.setSuccess(true);
			rep.setMessage((JmsMessage) r);
		}
		catch (Exception e) {
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}
		rep.send();
	}

	/**
	 * Closes the browser if still open and frees its slot. The "browser"+id registry entry is
	 * removed only when that succeeded.
	 */
	private void closeBrowser(CloseBrowserRequest req) {
		CloseBrowserResponse rep = (CloseBrowserResponse) req.getResponse();
		int id = 0;
		try {
			id = req.getBrowserId();
			MessageIterator it = (MessageIterator) consumers.get(id);
			if (!it.isClosed()) {
				it.close();
			}
			consumers.set(id, null);
			rep.setSuccess(true);
		}
		catch (Exception e) {
			rep.setSuccess(false);
			rep.setException(new JMSException(e.toString()));
		}

		if (rep.isSuccess()) {
			destinationRegistry.removeChild("browser" + id);
		}
		rep.send();
	}

	/**
	 * Requests of type 45 and 15 each get their own pool; everything else shares the session pool.
	 * getPoolName must return the same choice for the same type.
	 */
	public void deliver(Acknowledgement ack) {
		if (ack.getType() == 45) {
			// run in dedicated pool for producer
			producerPool.submit(new ClientTask(ack));
		} else if (ack.getType() == 15) {
			// run in dedicated pool for consumer
			consumerPool.submit(new ClientTask(ack));
		} else
			sessionPool.submit(new ClientTask(ack));
	}

	/**
	 * Runs one request on a pool thread. The request is not handled at all if the session closed
	 * before the task started.
	 */
	private class ClientTask implements Task {

		Acknowledgement message;

		ClientTask(Acknowledgement msg) {
			message = msg;
		}

		public boolean shouldRun() {
			return !closed;
		}

		/**
		 * Only type 45 tasks report themselves as long running.
		 */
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
			message.handle(dispatcher);
		}
	}

	/**
	 * One override per session request; each is named after its request class.
	 */
	class MessageDispatcher extends AbstractRequestHandler {

		public void handleAck(AckRequest ev) {
			sessionHandler.handleSessionAck(ev);
		}

		public void handleCloseBrowser(CloseBrowserRequest ev) {
			closeBrowser(ev);
		}

		public void handleCloseConsumer(CloseConsumerRequest ev) {
			// Same path as deliver(CloseConsumerRequest).
			sessionHandler.handleConsumerClose(ev, destinationRegistry);
		}

		public void handleCloseProducer(CloseProducerRequest ev) {
			messageStore.closeProducer(ev, destinationRegistry);
		}

		public void handleExecute(ExecuteRequest ev) {
			processBatch(ev);
		}

		public void handleReceive(ReceiveRequest ev) {
			sessionHandler.handleReceive(ev);
		}

		public void handleCreateBrowser(CreateBrowserRequest ev) {
			// The qualifier is needed because this class declares its own
			// handleBrowse(BrowseRequest), which hides the outer method of the same name.
			SessionService.this.handleBrowse(ev);
		}

		public void handleCreateReceiver(CreateReceiverRequest ev) {
			sessionHandler.handleQueueConsume(ev, destinationRegistry);
		}

		public void handleCreateSender(CreateSenderRequest ev) {
			messageStore.createQueueProducer(ev, destinationRegistry);
		}

		public void handleCreatePublisher(CreatePublisherRequest ev) {
			messageStore.createTopicProducer(ev, destinationRegistry);
		}

		public void handleConsume(ConsumeRequest ev) {
			sessionHandler.handleConsume(ev, destinationRegistry);
		}

		public void handleDurableSubscribe(DurableSubscribeRequest ev) {
			sessionHandler.handleDurableSubscribe(ev, destinationRegistry);
		}

		public void handleUnsubscribe(UnsubscribeRequest ev) {
			sessionHandler.handleUnsubscribe(ev, destinationRegistry);
		}

		public void handleBrowse(BrowseRequest ev) {
			// A browse request fetches one message from an existing browser; opening a browser
			// goes through handleCreateBrowser.
			receiveMessage(ev);
		}

		public void handleRoutingEnvelope(RoutingEnvelope ev) {
			messageStore.sendMessage(ev);
		}

		public void handleSessionRecover(SessionRecoverRequest ev) {
			sessionHandler.handleSessionRecover(ev);
		}

		public void handleConsumerStart(ConsumerStartRequest ev) {
			sessionHandler.handleConsumerStart(ev);
		}

		public void handleRollback(RollbackRequest ev) {
			endTransaction(ev);
		}

		public void handleSetListener(SetListenerRequest ev) {
			// A set-listener request is handled as a prefetch change.
			sessionHandler.handleSetPrefetch(ev);
		}
	}
}
