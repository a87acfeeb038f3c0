/*
 * Wraps one subscriber's producer transaction on its queue so a topic message can be sent and then
 * either committed or rolled back. deliver sends through the queue; commit and rollback end the
 * queue transaction, detach this object from its Subscriber through removeDelivery, and clear the
 * valid flag. Once the flag is cleared, every further call throws SwapException.
 */
package app.topic;

import app.queue.SwapException;

import message.JmsMessage;

import jms.transaction.ProducerTransaction;

import org.apache.log4j.Logger;

public class SubTransaction {

    static Logger log = Logger.getLogger("topic.SubTX");

    Subscriber owner;

    ProducerTransaction queue;

    String topicName;

    /**
     * Starts true and is cleared only after queue.commit or queue.rollback returns; if either
     * throws, the object stays valid and stays registered with its owner.
     */
    boolean valid = true;

    protected SubTransaction(Subscriber subscriber, ProducerTransaction queue, String topicName) {
        this.owner = subscriber;
        this.queue = queue;
        this.topicName = topicName;
    }

    protected Subscriber getOwner() {
        return owner;
    }

    protected void deliver(JmsMessage message) throws Exception {

        if(log.isDebugEnabled()) {
            log.debug("发送消息给订阅者的队列:"+queue.getSessionName()+"...");
        }

        if(!valid) {
            throw new SwapException("The transaction is invalid");
        }

        queue.send(message);
    }

    protected long commit() throws Exception {
        if(log.isDebugEnabled()) {
            log.debug("提交订阅者的队列:"+queue.getSessionName()+"...");
        }

        if(!valid) {
            throw new SwapException("The transaction is invalid");
        }

        queue.commit();

        // Detaching happens only after the queue commit succeeds, so a failed commit leaves this
        // delivery with its subscriber.
        owner.removeDelivery(this);

        valid = false;

        return queue.getLogSize();
    }

    protected void rollback() throws Exception {
        if(log.isDebugEnabled()) {
            log.debug("回滚订阅者的队列:"+queue.getSessionName()+"...");
        }

        if(!valid) {
            throw new SwapException("The transaction is invalid");
        }

        queue.rollback();

        owner.removeDelivery(this);

        valid = false;
    }

    protected boolean isValid() {
        return valid;
    }
}
