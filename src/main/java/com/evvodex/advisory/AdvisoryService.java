/*
 * Runs the server side of the advisory feature. It listens on the "ilink.advisory" topic for
 * requests to watch a destination, and pushes AdvisoryInfo updates to the watchers when clients
 * are added to or removed from that destination. start subscribes a temporary queue to the topic
 * and hands an AdvisoryListener to a receiver on it. Each request moves onto AdvisoryPOOL, where
 * handleRequest stores the requester's reply session under the destination's key and answers with
 * an AdvisoryMarker. publish queues an AdvisoryNotifyTask on the same pool, which updates that
 * key's id count and sends the result to every stored reply session.
 */
package com.evvodex.advisory;

import I18N.I18NTools;

import app.queue.AbstractMessageHandler;
import app.queue.QueueException;
import app.queue.QueueOperationException;
import app.queue.QueueStateException;
import app.queue.QueueSubsystem;
import app.queue.SwapException;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;
import app.topic.TopicManager;

import auth.AuthException;

import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.advisory.protocol.AdvisoryHeader;
import com.evvodex.advisory.protocol.AdvisoryInfo;
import com.evvodex.advisory.protocol.AdvisoryMarker;
import com.evvodex.jms.QueueDestination;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import message.ObjectMessageImpl;

import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

import jms.QueueReceiverHandler;
import jms.QueueSenderHandler;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;

import org.apache.log4j.Logger;

public class AdvisoryService extends BaseService {
	
	static Logger log = Logger.getLogger("advisory.Subsystem");

    /**
     * These match AdvisorySupport's constants of the same values. Any type or role that is not
     * topicType or consumerType falls into the queue or producer branch of the selections below,
     * so consumerProducerType is filed with producers.
     */
    public static byte topicType = 1;	// destination type = TOPIC
	public static byte queueType = 0;	// destination type = QUEUE
	public static byte consumerType = 1;	// client type = consumer
	public static byte producerType = 0;	// client type = producer
	public static byte addType = 1;	// action = add
	public static byte removeType = 0;
        public static byte consumerProducerType = 2;

    //
    // The following Maps hold main data for Advisory
    // Map<Key,AdvisoryConsumers>
    // Key is the destination name
    //
    private Map topicConsumers = new ConcurrentHashMap();
    private Map topicProducers = new ConcurrentHashMap();

    private Map queueConsumers = new ConcurrentHashMap();
    private Map queueProducers = new ConcurrentHashMap();

    PoolManager threadPool;
    QueueSubsystem messageQueue = null;
    Pool advisoryPool;
    TopicManager topicManager = null;
    AdvisoryListener listener;
    /**
     * Receiving side of the temporary queue subscribed to the advisory topic. consumer is replaced
     * after every handled request, and subscriptionId is kept so stop can unsubscribe.
     */
    QueueReceiverHandler session = null;
    ConsumerTransaction consumer = null;
    String queueName = null;
    int subscriptionId = 0;
    
	
	protected void start(Configuration config) throws ServiceException {
		
		if (log.isDebugEnabled())
			log.debug(I18NTools.getString("com.evvodex", "LOG.10"));

        // Kernel services are looked up by name and cast. AdvisoryPOOL must exist in the thread
        // pool, because publish and the listener submit all their work to it.
        threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
        messageQueue = (QueueSubsystem) Kernel.getInstance().getService("kernel$queue");            
        advisoryPool = threadPool.getPool("AdvisoryPOOL");
        topicManager = (TopicManager) Kernel.getInstance().getService("kernel$topic");
        try{
            // The order matters: the topic must exist before subscribing, and the temporary queue
            // must exist before both the receiver and the subscription that routes topic messages
            // into it.
            if(!topicManager.isTopicDefined("ilink.advisory")){
                topicManager.addTopic("ilink.advisory");                
            }
            queueName = messageQueue.createTemporaryQueue();
            session = messageQueue.openReceiver(queueName,null,null);
            subscriptionId = topicManager.subscribeDefault("ilink.advisory", null, false, queueName);            
            listener = new AdvisoryListener();            
            consumer = session.createReceiver(false);
            consumer.sendCommand(listener);            
        }catch(Exception e){
            throw new ServiceException(e.getMessage());
        }        
    }

    private void handleRequest(ObjectMessageImpl msg) throws
            javax.jms.JMSException,QueueOperationException,AuthException,QueueException,QueueStateException,SwapException {

    //==========================================================================
        AdvisoryHeader header = (AdvisoryHeader)msg.getObject();
        Map map = null;
        byte connectionType = header.getClientType();
        byte clientType = header.getAction();
        String connectionId = header.getConnectionId();
        if(connectionType == topicType)
            if(clientType == consumerType) map = topicConsumers;
            else map = topicProducers;
        else {
            if(clientType == consumerType) map = queueConsumers;
            else map = queueProducers;            
            // Queue keys are qualified with the host so that local and remote names share one
            // form; for example "orders" on host "node1" becomes "orders@node1", matching what
            // AdvisoryNotifyTask does for the same queue.
            if(connectionId.indexOf("@")==-1){// local id
               connectionId = connectionId+"@"+Kernel.getInstance().getHostName();
            }        
        }

        //================================================================================
        // Get/Create consumers
        //================================================================================
        AdvisoryConsumers consumers = null;
        // A get followed by a put on the ConcurrentHashMap is not atomic by itself. It therefore
        // runs under the service's monitor, the same one AdvisoryNotifyTask locks, so each key
        // gets exactly one AdvisoryConsumers.
        synchronized(this){
            consumers = (AdvisoryConsumers)map.get(connectionId);
            if(consumers == null){
                consumers = new AdvisoryConsumers();
                map.put(connectionId, consumers);
            }
        }
        // The reply-to destination must be a QueueDestination. The sender opened here is kept in
        // consumers for later notifications and is not closed.
        QueueSenderHandler session = messageQueue.openSender(((QueueDestination)msg.getJMSReplyTo()).getQueueName(),null);
        consumers.addConnection(session);
        // The marker is the acknowledgement that AdvisorySupport.createAdvisoryTopic waits for;
        // without it the requesting client times out.
        AdvisoryMarker marker = new AdvisoryMarker();
        ProducerTransaction producer = session.createSender();
        ObjectMessageImpl advisoryMessage = new ObjectMessageImpl();
        advisoryMessage.setJMSDeliveryMode(1); // non persistent
        advisoryMessage.setJMSDestination(msg.getJMSReplyTo());
        advisoryMessage.setJMSPriority(9); // always priority 9
        advisoryMessage.setObject(marker);
        producer.send(advisoryMessage);
        producer.commit();
    }

    private void clearAll(Map map){
        Object[] all = map.entrySet().toArray();
        for(int i=0;i<all.length;i++){
            AdvisoryConsumers consumers = (AdvisoryConsumers)((Map.Entry)all[i]).getValue();
            consumers.closeAll();
        }
        map.clear();
    }

	
	protected void stop() throws ServiceException {
		
		if (log.isDebugEnabled())
			log.debug(I18NTools.getString("com.evvodex", "LOG.101"));

        // Each shutdown step swallows its own exception, so a failure in one does not skip the
        // rest. The temporary queue is purged last, after its receiver session is closed.
        clearAll(topicConsumers);
        clearAll(topicProducers);
        clearAll(queueConsumers);
        clearAll(queueProducers);
        try{topicManager.removeSubscriber(subscriptionId);}catch(Exception e){}
        try{if(consumer!=null)consumer.rollback();}catch(Exception e){}
        try{session.close();}catch(Exception e){}
        try{messageQueue.purgeQueue(queueName);}catch(Exception e){}
        
    }

    //===========================================================================================
    // Queues an advisory notification on the advisory pool
    //===========================================================================================
    public void publish(String destName,String connectionId,byte destType, byte role, byte action){
        AdvisoryNotifyTask task = new AdvisoryNotifyTask(destName,connectionId,destType,role,action);
        advisoryPool.submit(task);
    }

    private class AdvisoryNotifyTask implements Task {
        String destination = null;
        String connectionId = null;
        byte destType = 0;
        byte role = 0;
        byte operation = 0;

        private AdvisoryNotifyTask(String destination,String connectionId,byte destType, byte role, byte operation){
            this.destination = destination;
            this.connectionId = connectionId;
            this.destType = destType;
            this.role = role;
            this.operation = operation;
        }
        public boolean shouldRun() {return true;}
        public boolean isLongRunning() {return false;}
        public String getPoolName() {return "AdvisoryPOOL";}
        public String getDescription() {return "Advisory notify";}
        public void cancel() {}

        /**
         * Selects the map by the same rules as handleRequest, so a queue named without a host is
         * keyed with "@" plus the host name and finds the entry a watch request created.
         */
        public void run() {
            Map map = null;
            if(destType == AdvisoryService.topicType)
                if(role == AdvisoryService.consumerType) map = topicConsumers;
                else map = topicProducers;
            else {
                if(role == AdvisoryService.consumerType) map = queueConsumers;
                else map = queueProducers;
                if(destination.indexOf("@")==-1){// local dest
                    this.destination = destination+"@"+Kernel.getInstance().getHostName();
                }
            }
            AdvisoryConsumers consumers = null;
            synchronized(AdvisoryService.this){
                consumers = (AdvisoryConsumers)map.get(destination);
                if(consumers == null){
                    consumers = new AdvisoryConsumers();
                    map.put(destination, consumers);
                }
            }
            // Any operation other than addType is treated as a removal.
            if(operation == AdvisoryService.addType) consumers.addId(connectionId);
            else consumers.removeId(connectionId);

            // With no reply sessions the count is still updated but nothing is sent. The
            // AdvisoryInfo carries the count after this change; for example, it is 3 after an add
            // when two other ids were already present.
            if(consumers.hasConnections()){
    //================================================================================
    // Get advisory information
    //================================================================================
                AdvisoryInfo info = new AdvisoryInfo(role, operation);
                int advisoryCount = consumers.getCount();
                info.setCount(advisoryCount);
                info.setConnectionId(connectionId);

    //================================================================================
    // Notify consumers
    //================================================================================
                consumers.sendInfo(info);
            }
        }// run method

    }// AdvisoryNotifyTask

    /**
     * Bridges the receiver to the pool. onMessage only stores the message and submits this same
     * object, and run does the work and then registers itself on a fresh receiver, so requests are
     * handled one at a time.
     */
    private class AdvisoryListener extends AbstractMessageHandler{

        ObjectMessageImpl request = null;

        AdvisoryListener(){}

        public boolean shouldRun() {
            return true;
        }
        public void onMessage(String queueName, Message msg){
            try {
                // A message of any other type leaves request null, which makes handleRequest fail
                // inside run; the error is printed and the receiver is still recreated.
                request = msg instanceof ObjectMessageImpl ? (ObjectMessageImpl)msg : null;
                advisoryPool.submit(this);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        public void onError(Exception e) {
        }
        public boolean isLongRunning() {
            return true;
        }
        public String getPoolName() {
            return "AdvisoryPOOL";
        }
        public String getDescription() {
            return "Advisory listener queue request handler";
        }
        public void cancel() {
        }

        public void run(){
            try{
                // The receive is committed before handling, so a request that then fails in
                // handleRequest is not taken again.
                consumer.commit();
                handleRequest(request);
            }catch(Exception e){
                e.printStackTrace();
            }
            // Kept in its own try so a new receiver is set up even when handling failed; without
            // this step no further advisory requests would be read.
            try{
                // recreate receiver
                request = null;
                consumer = session.createReceiver(false);
                consumer.sendCommand(this);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }// AdvisoryListener


}
