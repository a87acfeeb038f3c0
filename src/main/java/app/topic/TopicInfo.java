/*
 * Carries one subscription's routing data as a Serializable value: an optional subscriber id, the
 * topic name, a filter, its dot-split tokens, a priority and a no-local flag. TopicManager treats
 * a null subscriber id as a broadcast, and when a received info arrives, it picks the root from
 * tokens[0].
 */
package app.topic;

import java.io.Serializable;

public class TopicInfo implements Serializable
{
	String subscriberId;

	String topicName;

	String filter;

	String[] tokens;

	int priority;

	boolean noLocal = false;

	

	/**
	 * Leaves subscriberId null, so TopicManager broadcasts this info instead of sending it to a
	 * single subscriber.
	 */
	TopicInfo(String topicName, String filter, String[] tokens, int priority)
	{
		this.topicName = topicName;
		this.filter = filter;
		this.tokens = tokens;
		this.priority = priority;
	}

	TopicInfo(String subscriberId, String topicName, String filter,
			String[] tokens, int priority)
	{
		this.subscriberId = subscriberId;
		this.topicName = topicName;
		this.filter = filter;
		this.tokens = tokens;
		this.priority = priority;
	}

	/**
	 * Used for no-local entries; the priority is fixed at 0 rather than passed in.
	 */
	TopicInfo(String subscriberId, String topicName, String filter,
			String[] tokens, boolean noLocal)
	{
		this.subscriberId = subscriberId;
		this.topicName = topicName;
		this.filter = filter;
		this.tokens = tokens;
		this.priority = 0;
		this.noLocal = noLocal;
	}

	String getSubscriberId()
	{
		return subscriberId;
	}

	String getTopicName()
	{
		return topicName;
	}

	boolean isNoLocal()
	{
		return noLocal;
	}

	String getFilter()
	{
		return filter;
	}

	String[] getTokens()
	{
		return tokens;
	}

	int getPriority()
	{
		return priority;
	}

	/**
	 * Leaves out tokens and the noLocal flag.
	 */
	public String toString()
	{
		return "Topic infomation: (" + subscriberId + "," + topicName + ","
				+ filter + "," + priority + ")";
	}
}
