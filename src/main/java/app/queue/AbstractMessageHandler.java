/*
 * Base class for thread-pool tasks that handle messages. It holds an optional message selector, a
 * consumer id, a sequence number and a free-form attachment. Subclasses supply message delivery,
 * error handling, pool choice, description, and run and cancel behaviour.
 */
package app.queue;

import app.threadpool.Task;
import selector.node.MessageSelector;

import javax.jms.Message;

public abstract class AbstractMessageHandler implements Task {

	Object attachment = null;
	protected MessageSelector selector;
	long consumerId;
	/**
	 * Stays -1 until setSequence is called.
	 */
	long sequence = -1;

	protected AbstractMessageHandler() {
		this(null, -1);
	}

	protected AbstractMessageHandler(MessageSelector selector) {
		this(selector, -1);
	}

	/**
	 * The shorter constructors delegate here with -1 as the id, and the no-argument one also
	 * passes a null selector.
	 */
	protected AbstractMessageHandler(MessageSelector selector, long id) {
		this.selector = selector;
		this.consumerId = id;
	}

	public void setAttachment(Object object) {
		attachment = object;
	}

	public Object getAttachment() {
		return attachment;
	}

	public void setSequence(long value) {
		sequence = value;
	}

	public long getSequence() {
		return sequence;
	}

	public MessageSelector getSelector() {
		return selector;
	}

	public long getConsumerId() {
		return consumerId;
	}

	public abstract boolean shouldRun();

	public abstract void onMessage(String entity, Message msg);

	public abstract void onError(Exception e);

	public abstract boolean isLongRunning();

	public abstract String getPoolName();

	public abstract String getDescription();

	public abstract void run();

	public abstract void cancel();
}
