/*
 * Serves one JMS consumer on a client session by reading from a queue receiver opened for its
 * destination and selector. Asynchronous delivery is a loop: onMessage stores the message in
 * fields and submits the proxy to the client pool, and run forwards it to the dispatcher with the
 * flow window, then passes the proxy back to its ConsumerTransaction with sendCommand. Synchronous
 * receives use a SynchronousConsumer held in pendingReceive, which answers one ReceiveResponse
 * callback through the same pool. The closing and closed flags are checked at each step, and close
 * hands both handlers to sendRequest, closes the receiver and publishes a consumer-remove
 * advisory.
 */
package app.jmssession;

import protocol.ReceiveResponse;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import app.queue.AbstractMessageHandler;
import app.queue.QueueException;
import app.queue.QueueException2;
import app.queue.QueueOperationException;
import app.queue.QueueStateException;
import app.queue.QueueSubsystem;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.topic.TopicManager;
import auth.ConnectionContext;
import message.JmsMessage;
import jms.QueueReceiverHandler;
import jms.transaction.ConsumerTransaction;
import selector.node.MessageSelector;

import com.evvodex.Kernel;
import com.evvodex.advisory.AdvisoryService;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class ConsumerProxy  extends AbstractMessageHandler
{
	static Logger log = Logger.getLogger("service.ConsumerProxy");
	ConsumerProxyManager dispatcher;
	int sessionId;
	String destination;
	ConnectionContext session;
	PoolManager threadPool;
	Pool clientPool;
	QueueSubsystem queue;
	AdvisoryService advisoryManager;
	TopicManager topicManager;
	QueueReceiverHandler queueReceiver;
	/**
	 * Created on first use by getReceiver and replaced whenever it reports itself closed.
	 */
	ConsumerTransaction receiver  =null;
	/**
	 * Non-null only while a synchronous receive is outstanding; the SynchronousConsumer's run
	 * clears it, and close, detach and unsubscribe hand it to sendRequest before the proxy itself.
	 */
	SynchronousConsumer pendingReceive = null;

	/**
	 * Both stay -1 until setWindow, return to -1 on reset, and are passed unchanged to
	 * dispatchMessage.
	 */
	int minWindow=-1;
	int maxWindow=-1;
	/**
	 * Set by setWindow and cleared by reset; unregister and unregisterPending pass the proxy to
	 * sendCommand only while it is set.
	 */
	boolean registered=false;
	int priority;
	boolean noLocal=false;
	/**
	 * closed is set only by close and never cleared; closing is set by close and cleared by
	 * setWindow, and onMessage, onError and run drop their work while either is true.
	 */
	boolean closed=false;
	boolean closing=false;
	/**
	 * run reads lastMessage and messageId, so they hold whichever message onMessage stored most
	 * recently.
	 */
	Message lastMessage=null;
	String messageId=null;
	// If the subscription is a topic subscription, this is set.
	// Otherwise it's null.
	String subscriptionName;

	// Constructors

	ConsumerProxy(ConsumerProxyManager dispatcher,int sessionId,MessageSelector selector,
				  ConnectionContext session,String destination,boolean noLocal,
				  String subscriptionName)
		throws Exception{
		// Delegates with priority -1 and then applies noLocal, which the other constructors leave
		// false.
		this(dispatcher,sessionId,selector,session,destination,-1,subscriptionName);
		this.noLocal = noLocal;
	}

	ConsumerProxy(ConsumerProxyManager dispatcher,int sessionId,MessageSelector selector,
		ConnectionContext session,String destination)
		throws Exception{
		this(dispatcher,sessionId,selector,session,destination,-1,null);
	}

	ConsumerProxy(ConsumerProxyManager dispatcher,int sessionId,MessageSelector selector,
		ConnectionContext session,String destination,String subscriptionName)
		throws Exception{
		this(dispatcher,sessionId,selector,session,destination,-1,subscriptionName);
	}

	ConsumerProxy(ConsumerProxyManager dispatcher,int sessionId,MessageSelector selector,
		ConnectionContext session,String destination,int priority, String subscriptionName)
		throws Exception{
		super(selector);
		this.dispatcher=dispatcher;
		this.sessionId=sessionId;
		this.selector=selector;
		this.session=session;
		this.priority=priority;
		this.destination=destination;
		this.subscriptionName = subscriptionName;
		threadPool=(PoolManager)Kernel.getInstance().getService("kernel$threadpool");
		clientPool=threadPool.getPool("ClientConsumerPOOL");
		queue=(QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
		advisoryManager=(AdvisoryService)Kernel.getInstance().getService("kernel$advisory");
		topicManager=(TopicManager)Kernel.getInstance().getService("kernel$topic");
		try{
			queueReceiver=queue.openReceiver(destination,session,selector);

		}catch(QueueException e){
			// A queue lookup failure reaches the client as InvalidDestinationException with the
			// same message, and no add advisory is published.
			throw new InvalidDestinationException(e.getMessage());
		}

		// With subscriptionName null the advisory names the destination as a queue; with "sub1" it
		// names "sub1" as a topic.
		String destName = (null == subscriptionName ? this.destination : this.subscriptionName);
		byte destType = (null == subscriptionName ? AdvisoryService.queueType : AdvisoryService.topicType);
		advisoryManager.publish(
			 destName,
			 this.session.getClientId(),
			 destType,
			 AdvisoryService.consumerType,
			 AdvisoryService.addType);
	}

	int getPriority(){
		return priority;
	}

	String getDestination(){
		return destination;
	}

	boolean isNoLocal(){
		return noLocal;
	}

	String getSubscriptionName(){
		return subscriptionName;
	}

	private void checkNotClosed()
		throws Exception{
		if(closed)
			throw new Exception("Consumer has been closed!");
	}
	
	void receiveAsync(ReceiveResponse callback)
		throws Exception{
		checkNotClosed();
		ConsumerTransaction tr=getReceiver();
		// receiveAsync passes -1 as the timeout, unlike receiveWithTimeout, which passes the
		// caller's value.
		pendingReceive=new SynchronousConsumer(callback,selector,-1);
		tr.sendCommand(pendingReceive);
	}
	
	void receiveWithTimeout(ReceiveResponse callback,long timeout)
		throws Exception{
		checkNotClosed();
		ConsumerTransaction tr=getReceiver();
		// A zero timeout is served on the calling thread: the message, or null with success false
		// and the exception when the receive throws, goes straight to the dispatcher. Any other
		// timeout is queued as a SynchronousConsumer.
		if(timeout==0){
			JmsMessage msg=null;
			try{
				msg=(JmsMessage)tr.receiveSelectedTimeout(timeout,selector);
				callback.setSuccess(true);
			}catch(Exception e){
				callback.setSuccess(false);
				callback.setException(new JMSException(e.toString()));
			}
			dispatcher.deliverMessage(this,callback,msg);
		}else{
			pendingReceive=new SynchronousConsumer(callback,selector,timeout);
			tr.sendCommand(pendingReceive);
		}	
	}
	
	void setWindow(int min,int max)
		throws Exception{
		minWindow=min;
		maxWindow=max;
		registered=true;
		// Clearing closing does not clear closed, so a proxy that close has already run on still
		// drops messages.
		closing=false;
		
	}
	
	void reset()
		throws Exception{
		minWindow=-1;
		maxWindow=-1;
		registered=false;
		// The window and registration are cleared before the proxy is handed to sendRequest, the
		// same call close uses on it.
		getReceiver().sendRequest(this);
	}
	
	void unsubscribe()
		throws Exception{
		checkNotClosed();
		// The pending receive goes first and any failure there is ignored, so the proxy itself is
		// still handed over and the transaction committed.
		if (pendingReceive != null) {
			try {
				getReceiver().sendRequest(pendingReceive);
			} catch (Exception exp) {
			}
		}
		getReceiver().sendRequest(this);
		getReceiver().commit();
	}
	

	void detach()
		throws Exception{
		checkNotClosed();
		if (pendingReceive != null) {
			try {
				getReceiver().sendRequest(pendingReceive);
			} catch (Exception exp) {
			}
		}
		getReceiver().sendRequest(this);
		// Unlike unsubscribe, the transaction is rolled back rather than committed.
		getReceiver().rollback();
	}

	void unregister(){
		try{
			if(registered)
				getReceiver().sendCommand(this);
		}catch(Exception e){}
	}

	void unregisterPending(){
		// An outstanding synchronous receive takes precedence; the proxy itself goes to
		// sendCommand only when none is pending and setWindow has registered it.
		if(pendingReceive!=null){
			try{
				getReceiver().sendCommand(pendingReceive);
			}catch(Exception e){}
		}
		else{
			try{
				if(registered)
					getReceiver().sendCommand(this);
			}catch(Exception e){}
		}
	}
	
	void setSelector(String sql)
		throws Exception{
		checkNotClosed();
		getReceiver().unsubscribe(sql);
	}

	/**
	 * Synchronized so concurrent callers share one transaction; a closed one is replaced by a
	 * fresh one from queueReceiver, and a failure to create it propagates to the caller.
	 */
	synchronized ConsumerTransaction getReceiver()
		throws QueueOperationException, QueueStateException
	{
		if(receiver==null||receiver.isClosed()){
			receiver = queueReceiver.createReceiver(true);
		}
		return receiver;
	}

	/**
	 * Answers one synchronous receive: onMessage or onError records the outcome on the callback
	 * and submits this handler to the client pool, whose thread then calls run to deliver it.
	 */
	private class SynchronousConsumer extends AbstractMessageHandler{
		ReceiveResponse callback;
		Message pendingMessage=null;
		SynchronousConsumer(ReceiveResponse callback,MessageSelector selector,long timeout){
			super(selector,timeout);
			this.callback=callback;
		}
		public boolean shouldRun(){
			// Keeps running after close as long as getConsumerId() is above 0.
			return (!closing&&!closed)||getConsumerId()>0;
		}
		public void onMessage(String messageId,Message msg){
			if(!closing&&!closed){
				this.pendingMessage=msg;
				callback.setSuccess(true);
				clientPool.submit(this);
				}
		}
		public void onError(Exception ex){
			pendingMessage=null;
			// A QueueException2 is reported as success with a null message and no exception; any
			// other error carries its text and counts as success only when the consumer is already
			// closed.
			if(ex instanceof QueueException2)
				callback.setSuccess(true);
			else{
				callback.setSuccess(closed?true:false);
				callback.setException(new JMSException(ex.toString()));
			}
			// Submitted on error as well, so run delivers the error and clears pendingReceive.
			clientPool.submit(this);
		}
		public boolean isLongRunning(){
			return !dispatcher.isStarted();
		}
		public String getPoolName(){
			return "ClientConsumerPOOL";
		}
		public String getDescription(){
			return "Synchronrous message handler ";
		}
		public void cancel(){
			ConsumerProxy.this.close();
		}
		public void run(){
			// Cleared even when delivery was skipped because of closing, and before the answer goes
			// out, so a recover that follows it does not register this answered receive again.
			pendingReceive=null;
			if(!closing&&!closed){
				dispatcher.deliverMessage(ConsumerProxy.this,callback,pendingMessage);
				}
		}
	}

	public boolean shouldRun(){
		return !closing&&!closed;
	}
	
	public void onMessage(String messageId,Message message){
		if(closing||closed)
			return;
		this.messageId=messageId;
		this.lastMessage=message;
		// Delivery happens on a client pool thread, not on the thread that called onMessage.
		clientPool.submit(this);
	}

	public void onError(Exception exp){
		if(closing||closed)
			return;
		// A QueueStateException ends the cycle; any other error passes the proxy back to
		// sendCommand, ignoring failures there.
		if(!(exp instanceof QueueStateException)){
			try{
				getReceiver().sendCommand(this);
			}catch(Exception e){}
		}
	}
	
	public boolean isLongRunning(){
		return true;
	}

	public String getPoolName(){
		return "ClientConsumerPOOL";
	}

	public String getDescription(){
		return "ConsumerProxy asynchronrous message handler";
	}

	public void cancel(){
		close();
	}

	public void run(){
		if(closing||closed)
			return;
		dispatcher.dispatchMessage(minWindow,maxWindow,sessionId,messageId,lastMessage);
		try{
			// A failure passing the proxy back is swallowed, so it goes unreported.
			getReceiver().sendCommand(this);
		}catch(Exception e){}
	}

	public boolean isClosed(){
		return closed;
	}
	
	void close(){
		if(log.isDebugEnabled())
			log.debug("ConsumerProxy being closed");
		// Repeated calls return here, though the debug line above is still logged each time.
		if(closed)
			return;
		// Both flags are set before anything is handed off, so the proxy's onMessage, onError and
		// run calls arriving meanwhile drop their work.
		closed=true;
		closing=true;
		if(pendingReceive!=null){
			try{
				getReceiver().sendRequest(pendingReceive);
			}catch(Exception e){}
		}
		try{
			getReceiver().sendRequest(this);
		}catch(Exception e){}
		try{
			// A failure closing queueReceiver is only logged, so the counter and the remove
			// advisory below still happen.
			queueReceiver.close();
		}catch(Exception e){
			if(log.isEnabledFor(Priority.WARN))
				log.warn("close queueReceiver exception:"+e.toString());
		}
		// Closing the consumer frees its place in the connection's consumer count.
		session.getCounters().close();
		//fire advisory message
		byte destType = (null == subscriptionName ? AdvisoryService.queueType : AdvisoryService.topicType);
		// Same choice as the constructor: a null subscriptionName gives the destination as a
		// queue, otherwise the subscription name as a topic.
		String destName = (destType == AdvisoryService.queueType ? destination : subscriptionName);
		advisoryManager.publish(
			 destName,
 			 session.getClientId(),
                         destType,
			 AdvisoryService.consumerType,
			 AdvisoryService.removeType);
	}
}
