/*
 * Topic subscriber that adds to MessageConsumerImpl only a topic and a no-local flag, both fixed
 * at construction.
 */
package com.evvodex.jms;

import dispatch.RequestChannel;

import javax.jms.JMSException;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

public class TopicSubscriberImpl extends MessageConsumerImpl implements TopicSubscriber {
	Topic topic;
	boolean noLocal2;

	public TopicSubscriberImpl(boolean transacted, int acknowledgeMode, int consumerId,

	RequestChannel receiveQueue, Topic topic, String messageSelector, SessionBase session, boolean noLocal) {

		super(transacted, acknowledgeMode, consumerId, receiveQueue, messageSelector, session);
		this.topic = topic;
		// The flag is only stored here and returned by getNoLocal; nothing in this class filters
		// messages by it.
		this.noLocal2 = noLocal;
	}

	public Topic getTopic() throws JMSException {
		return topic;
	}

	public boolean getNoLocal() throws JMSException {
		return noLocal2;
	}
}
