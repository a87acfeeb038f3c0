/*
 * Relays topic messages to one network connection through a private temporary queue. The
 * constructor creates that queue, opens a receiver session on it and hands this handler to a
 * consumer. subscribe registers the queue with the TopicManager for a topic, so topic messages
 * land in the queue. onMessage writes each message to the connection's output stream, commits the
 * consumer and then creates and registers a new consumer for the next message. close runs once: it
 * drops every subscription, closes the session and purges the queue. Any failure in onMessage, and
 * any onError, leads to close.
 */
package app.topic;

import app.queue.AbstractMessageHandler;
import app.queue.QueueSubsystem;

import connection.Connection2;

import message.JmsMessage;

import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.Message;

import jms.QueueReceiverHandler;
import jms.transaction.ConsumerTransaction;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class TopicMulticastHandler extends AbstractMessageHandler {

    static Logger log = Logger.getLogger("topic.multicasthandler");

    QueueSubsystem queueService;

    TopicManager registry;

    com.evvodex.net.AbstractNetworkSubsystem networkService;

    Connection2 connection;

    DataOutputStream out;

    /**
     * Maps each topic name to the Integer id returned by registry.subscribeTopic; a second
     * subscribe to the same name replaces the stored id.
     */
    HashMap subscriptions = new HashMap();

    String tempQueueName;

    QueueReceiverHandler session;

    ConsumerTransaction consumer;

    /**
     * Set once by close; it makes later close calls return at once and stops onMessage from
     * writing.
     */
    boolean closed = false;

    //初始化一个队列中处理器，创建处理器要用到的队列等资源

    public TopicMulticastHandler(TopicManager mgr,
                                 Connection2 context) throws Exception {

        registry = mgr;

        connection = context;

        out = new DataOutputStream(context.getOutputStream());

        queueService = (QueueSubsystem)com.evvodex.Kernel.getInstance().getService("kernel$queue");

        networkService = (com.evvodex.net.AbstractNetworkSubsystem)com.evvodex.Kernel.getInstance().getService("kernel$network");

        // Order matters: the queue must exist before a receiver is opened on it, and the consumer
        // before this handler is passed to sendCommand.
        tempQueueName = queueService.createTemporaryQueue();

        session = queueService.openReceiver(tempQueueName,null,null);

        consumer = session.createReceiver(false);

        consumer.sendCommand(this);
    }

    //订阅一个主题，消息投递到临时队列

    public synchronized void subscribe(String aSpec) throws Exception {

        // No map entry is made for this topic, so a later unsubscribe of it does nothing.
        if(aSpec.equals("internal.naming")) {
            //我们这里不处理这个主题的订阅
            return;
        }

        subscriptions.put(aSpec,new Integer(registry.subscribeTopic(aSpec,null,false,
                tempQueueName,true)));

    }

    //取消一个主题

    public synchronized void unsubscribe(String aSpec) throws Exception {
        // An unknown topic yields null from remove, and then nothing is sent to the registry.
        Integer val = (Integer) subscriptions.remove(aSpec);

        if (val != null) {
            registry.removeSubscriber(val);
        }

    }

    //关闭这个处理器，取消所有的订阅并清空临时队列

    public synchronized void close() {
        if(closed)
            return;

        closed = true;
        // Keys are copied out first because unsubscribe removes entries from the map, and removing
        // during a keySet iteration would throw ConcurrentModificationException.
        String[] topics = new String[subscriptions.size()];

        int j=0;

        for(Iterator i=subscriptions.keySet().iterator();i.hasNext();) {
            topics[j++] = (String)i.next();
        }

        for(int i=0;i<topics.length;i++) {
            // Each failure is swallowed so the remaining topics, the session and the temporary
            // queue are still released.
            try {
                unsubscribe(topics[i]);
            }
            catch(Exception ignore) {

            }
        }
        try {
            session.close();
        }
        catch(Exception ignore) {

        }
        try {
            queueService.purgeQueue(tempQueueName);
        }
        catch(Exception ignore) {

        }
    }

    public boolean shouldRun() {
        return !closed;
    }


    public void onMessage(String routingKey, Message message) {
        //得到广播的主题消息

        if(!closed) {
            try {
                // Locking on out keeps messages written through this shared stream from
                // interleaving; the commit below is reached only after the write and flush
                // succeed.
                synchronized(out) {

                    ((JmsMessage)message).writeTo(out);
                    out.flush();
                }

                //提交一个队列中的事务
                consumer.commit();
                //创建新的消费者
                consumer = session.createReceiver(false);
                // After every message, a fresh consumer is created and given this handler, so each
                // message arrives through a new receiver.
                consumer.sendCommand(this);
            }
            catch(Exception e) {
                // Any failure in writing, committing or re-registering shuts the whole handler
                // down.
                e.printStackTrace();
                //关闭处理器
                close();
            }

        }
    }

    public void onError(Exception e) {

        // Errors are logged only when ERROR is enabled, but the handler is closed either way.
        if(log.isEnabledFor(Priority.ERROR))
            log.error(e.toString());
        close();
    }

    public boolean isLongRunning() {
        return false;
    }

    public String getPoolName() {
        return "TopicPOOL";
    }

    public String getDescription() {
        return this.toString();
    }

    public void cancel() {
        close();
    }

    public void run() {

    }
}
