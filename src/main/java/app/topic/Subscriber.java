package app.topic;

import java.util.ArrayList;

import auth.ConnectionContext;
import app.queue.QueueSubsystem;
import com.evvodex.Kernel;
import jms.QueueSenderHandler;
import selector.node.MessageSelector;

/**
  * Implementation of a consumer.<br>
  * @see app.topic.RootTopic
  */

public class Subscriber {


	int id; // table id
	int handle;
	RootTopic owner;
	String queueName; // queue name
	String[] filters;
	MessageSelector properties; // user defined filter of user defined properties
	ConnectionContext destination;
	String key; // store name - used by queue
	String consumerName;
	boolean exclusive;

	QueueSenderHandler store = null; // transient incoming store

	QueueSubsystem queueManager = null;

	boolean closed = false; // set to true when disconnected

	boolean suspended;

	/*
	 * open delivery transactions
	 */
	ArrayList deliveries = new ArrayList();

	/**
	 * Construct a subscriber for a connected consumer
	 */
	protected Subscriber(int id, String queueName, String[] filters, boolean exclusive, MessageSelector properties, ConnectionContext destination, String key) {
		this.handle=-1;
		this.id = id;
		this.filters = filters;
		this.queueName = queueName; // concrete queue name
		this.properties = properties;
		this.exclusive = exclusive;
		this.destination = destination;
		this.suspended = false;
		this.key = key;
		// owner stays null until setOwner, and close needs it.
		queueManager = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");

	}

	/**
	 * Construct a durable subscription
	 */
	protected Subscriber(TopicInfo subItem, RootTopic manager) {
		this.handle=-1;
		this.owner = manager;

		this.consumerName = subItem.getTopicName();
		this.queueName = subItem.getFilter();
		this.filters = subItem.getTokens();
		this.suspended = false;

		// For example, root "R" and topic name "sub1" give "R@sub1".
		this.key = new StringBuffer().append(TopicManager.rootName(this.queueName)).append('@').append(subItem.getTopicName()).toString();
		// A durable subscription starts closed and has no destination.
		this.closed = true;
		queueManager = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");

	}


	protected int getId() {
		return this.id;
	}

	protected void setHandle(int handle) {
		this.handle = handle;
	}

	protected int getHandle() {
		return this.handle;
	}

	protected void setOwner(RootTopic owner) {
		this.owner = owner;
	}

	protected RootTopic getStore() {
		return owner;
	}

	public String getQueueName() {
		return this.queueName;
	}

	public String[] getFilters() {
		return this.filters;
	}

	public MessageSelector getProperties() {
		return this.properties;
	}

	public boolean isExclusive() {
		return this.exclusive;
	}

	public boolean isClosed() {
		return this.closed;
	}

	public void setSuspended(boolean flag) {
		this.suspended = flag;
	}

	public boolean isSuspended() {
		return this.suspended;
	}


	public ConnectionContext getDestination() {
		return this.destination;
	}

	public String getConsumerName() {
		return this.consumerName;
	}

	public String getKey() {
		return this.key;
	}


	protected SubTransaction createDelivery() throws Exception {

		// The sender store is opened on the first delivery and reused afterwards.
		if (store == null) store = queueManager.openSender(this.key, destination);

		SubTransaction trx = new SubTransaction(this, store.createSender(), this.consumerName);
		// Open deliveries are tracked so close can roll them back; removeDelivery takes finished
		// ones out.
		deliveries.add(trx);
		return trx;
	}

	protected void removeDelivery(SubTransaction trx) {
		deliveries.remove(trx);
	}

	/*
	 * Call when session ends
	 * Anything in a queue gets marked for redelivery
	 */
	protected void close() {

		// Requires owner to be set.
		owner.removeMessage(this); // remove message from topic

		Object[] open = deliveries.toArray();
		for (int ix=0;ix<open.length;ix++) {
			SubTransaction trx = (SubTransaction)open[ix];
			if (trx!=null) {
				try {
					// Failures are ignored so every remaining delivery is still rolled back.
					trx.rollback();
				} catch (Exception ex) {}
			}
		}

		deliveries.clear();

		try {
			// store is null if no delivery was ever created; the resulting exception is swallowed.
			store.close();
		} catch (Exception ex) {
		}

	}

	/**
	 * Subscribers with a destination use identity. The others match on queue name and key, and
	 * obj must be a Subscriber.
	 */
	public boolean equals(Object obj) {

		// if not durable then use default equality
		if (this.destination!=null) return super.equals(obj);

		// determine equivalence by queue name and key
		Subscriber buddy = (Subscriber)obj;
		if (queueName.equals(buddy.getQueueName()) && key.equals(buddy.getKey())) return true;
		return false;
	}

}
