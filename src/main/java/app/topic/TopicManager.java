/*
 * Keeps the topic tree. There is one RootTopic queue per first name segment, stored under "root$"
 * plus that segment, alongside a subscriber list indexed by id and durable subscriptions persisted
 * through the abstract load, save and delete hooks. start() resolves kernel services, registers
 * callbacks that run when the routing, naming and advisory services become available, defines the
 * configured topics and multicast, opens an internal receiver queue whose messages
 * MessageProcessor hands to root topics, and restores durable subscriptions. stop() tears this
 * down in reverse. Topic infos to route are published to an AdvisoryTopic, or buffered in
 * pendingRoutes until routing is resolved.
 */
package app.topic;

import I18N.I18NTools;

import app.core.NullTrackingList;
import app.core.MessageConverter;
import app.endpoint.BoundEndpointConfig;
import app.kernel.Entity;
import app.kernel.RootHolder;
import app.queue.AbstractMessageHandler;
import app.queue.BaseQueue;
import app.queue.QueueException;
import app.queue.QueueException2;
import app.queue.QueueOperationException;
import app.queue.QueueSubsystem;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import auth.AuthException;
import auth.AuthManager;
import auth.ConnectionContext;
import service.ServiceEvent;
import service.ServiceListener;
import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.advisory.AdvisoryService;
import com.evvodex.jms.TopicDestination;
import com.evvodex.naming.NamingSubsystem;
import com.evvodex.net.AbstractNetworkSubsystem;
import connection.Connection2;
import jms.QueueReceiverHandler;
import jms.transaction.ConsumerTransaction;
import listeners.ProtocolHandler;
import message.ObjectMessageImpl;
import net.zaltato.ConnectionMessageEvent;
import net.zaltato.ConnectionStateListener;
import queue.QueueFactory;
import routing.BaseSubsystem;
import routing.RouteTarget;
import selector.node.MessageSelector;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * This class is responsible for managing topics definitions.
 * It provides methods for defining and removing and querying
 * for their existence
 */
public abstract class TopicManager extends BaseService implements QueueFactory,
		ConnectionStateListener
{
	static Logger log = Logger.getLogger("topic.Sub");

	Configuration adminConfig = null;

	/**
	 * Keys are "root$" plus the root name. Only createQueue fills this map, and addTopic relies on
	 * createQueueFrom having filled it.
	 */
	HashMap roots = new HashMap();

	/**
	 * A subscriber id is its position in this list. removeSubscriber nulls a slot instead of
	 * shrinking the list, so the other ids stay valid.
	 */
	NullTrackingList subscribers = new NullTrackingList();

	/**
	 * Keyed by SubscriptionKey.buildKey(clientId, durableName), with SubscriptionKey values.
	 */
	HashMap durableSubscriptions = new HashMap();

	QueueReceiverHandler topicSession;

	ConsumerTransaction consumer = null;

	String consumerName = null;

	/**
	 * Stays null until the routing service becomes available; until then, routeTopicInfo buffers
	 * into pendingRoutes.
	 */
	AdvisoryTopic routingEvents = null;

	MessageProcessor messageProcessor = null;

	ArrayList pendingRoutes = new ArrayList();

	String multicastAddress = null;

	int multicastPort = 0;

	TopicMulticastHandler multicastSession = null;

	BoundEndpointConfig multicastChannel = null;

	/**
	 * Null entries are skipped when the multicast session subscribes.
	 */
	String[] multicastTopics;

	QueueSubsystem queueManager = null;

	AuthManager securityManager = null;

	AbstractNetworkSubsystem network = null;

	NamingSubsystem naming = null;

	BaseSubsystem routing = null;

	PoolManager threadPool = null;

	Pool topicPool = null;

	/**
	 * When true, every RootTopic built by createQueue gets a DelayHint listener.
	 */
	boolean flowControl = true;

	Entity topicEntity;

	public TopicManager()
	{

	}

	/**
	 * Tokenizes on both '$' and '@', skips the first token and takes the second as the root name.
	 * For example, "root$news" registers root "news" under "root$news". A name with fewer than two
	 * tokens makes nextToken throw NoSuchElementException.
	 */
	public BaseQueue createQueue(String name) throws QueueOperationException
	{
		StringTokenizer st = new StringTokenizer(name, "$@");
		st.nextToken();
		String rootName = st.nextToken();
		RootTopic rt = new RootTopic(this, rootName);
		roots.put("root$" + rootName, rt);
		if (flowControl) rt.setListener(new DelayHint());
		return rt;
	}

	/**
	 * Joins the multicast group at the given address and port
	 * 
	 * @param address
	 *            the multicast address
	 * @param port
	 *            the multicast port
	 */
	private void joinMulticast(String address, int port) throws Exception
	{
		InetAddress addr = InetAddress.getByName(address);
		// throw exception if not a multicast address
		if (!addr.isMulticastAddress())
			throw new Exception(addr + " is not multicast address");
		// The listener's initialize later builds the multicast session and subscribes the
		// configured topics once the network opens the channel.
		MulticastListener listener = new MulticastListener();
		multicastChannel = new BoundEndpointConfig(addr, port, this, listener);
		network.processMessage(multicastChannel);
	}

	/**
	 * Synchronized on the manager, like MulticastListener.initialize, so a session is not released
	 * while it is being built.
	 */
	private synchronized void releaseMulticast(Connection2 conn)
	{
		multicastChannel = null;
		if (multicastSession != null)
		{
			multicastSession.close();
			multicastSession = null;
		}
		MulticastReader mr = (MulticastReader) conn.getReader();
		if (mr != null) mr.close();
	}

	private void loadConfig() throws Exception
	{
		// Topic definitions come before the multicast setup, so the multicast topics compared
		// below are checked against topics that are already defined.
		flowControl = Configuration.getBoolean(
				"topics#enableflowcontrol", true);
		String[] topics = Configuration.getStringArray("topics#topicdef");
		if (topics != null)
		{
			for (int topic = 0; topic < topics.length; topic++)
			{
				MessageConverter.validateTopicName(topics[topic]);
				addTopic(topics[topic]);
			}
		}
		// now look for multicast topics
		multicastTopics = Configuration
				.getStringArray("topics#multicast#includetopic");
		// Multicast topics reported by MessageConverter.findMissing are only logged and printed; startup
		// continues.
		List removeTopics = MessageConverter.findMissing(topics, multicastTopics);
		if (removeTopics.size() > 0)
		{
			String missingTopic = MessageConverter.join((String[]) removeTopics
					.toArray(new String[removeTopics.size()]));
			if (log.isEnabledFor(Priority.WARN))
				log.warn(missingTopic
						+ I18NTools.getString("com.evvodex", "LOG.94"));
			System.out.println(missingTopic
					+ I18NTools.getString("com.evvodex", "LOG.94"));

		}
		String mcTopics = MessageConverter.join(multicastTopics);
		multicastAddress = Configuration.getString("topics#multicast#address",
				null);
		multicastPort = Configuration.getInt("topics#multicast#port", 6869);
		// Multicast is joined only when the address is non-blank, the port is positive and at
		// least one multicast topic is configured; the port defaults to 6869 when unset.
		if (multicastAddress != null && multicastAddress.trim().length() > 0
				&& multicastPort > 0 && multicastTopics.length > 0)
		{
			joinMulticast(multicastAddress, multicastPort);
			System.out.println(I18NTools.getString("com.evvodex", "LOG.95")
					+ multicastAddress + ":" + multicastPort + ":"
					+ mcTopics + I18NTools.getString("com.evvodex", "LOG.96"));
		}
	}

	protected void start(Configuration config) throws ServiceException
	{
		this.adminConfig = config;

		network = (AbstractNetworkSubsystem) Kernel.getInstance().getService(
				"kernel$network");

		queueManager = (QueueSubsystem) Kernel.getInstance().getService(
				"kernel$queue");

		securityManager = (AuthManager) Kernel.getInstance().getService(
				"kernel$security");

		threadPool = (PoolManager) Kernel.getInstance().getService(
				"kernel$threadpool");

		// The same pool name is returned by MessageProcessor.getPoolName, and onMessage submits
		// work to it.
		topicPool = threadPool.getPool("TopicPOOL");

		topicEntity = new Entity("topic_entity", "主题");

		RootHolder.getInstance().addChild(topicEntity);

		try
		{
			// The routing service may start later, so the work happens in a callback. The callback
			// creates routingEvents, announces existing route targets, replays buffered topic
			// infos, and only then registers for connection events, so those events always find
			// routingEvents set.
			Kernel.getInstance().getService("kernel$routing",
					new ServiceListener()
					{
						public void onAvailable(ServiceEvent ev)
						{
							try
							{
								routing = (BaseSubsystem) Kernel.getInstance()
										.getService("kernel$routing");
								routingEvents = new AdvisoryTopic();

								RouteTarget[] targets = routing.getRouteTargets();
								if (targets != null)
								{
									for (int target = 0; target < targets.length; target++)
									{
										routingEvents
												.publish(new Object[] {
														AdvisoryTopic.OP_ADD,
														targets[target]
																.getHost(),
														targets[target]
																.getLabel() });
									}

									// Topic infos routed before routing was resolved are replayed
									// in arrival order, then dropped. This runs only when
									// getRouteTargets returned non-null.
									for (int order = 0; order < pendingRoutes
											.size(); order++)
									{
										TopicInfo pendingRoute = (TopicInfo) pendingRoutes
												.get(order);
										if (pendingRoute.getSubscriberId() == null)
											routingEvents
													.publish(new Object[] {
															AdvisoryTopic.OP_BROADCAST,
															pendingRoute });
										else
											routingEvents
													.publish(new Object[] {
															AdvisoryTopic.OP_SEND,
															pendingRoute
																	.getSubscriberId(),
															pendingRoute });
									}
									pendingRoutes.clear();
								}
								routing.addConnectionListener(TopicManager.this);
								// Runs the advisory topic on the thread pool, which presumably
								// consumes the published operations.
								threadPool.dispatch(routingEvents);
							}
							catch (Exception ex)
							{
								if (log.isEnabledFor(Priority.WARN))
									log.warn("Exception:" + ex.getMessage());
							}
						}
					});
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}

		try
		{
			// Binds every subscription name of every existing root once naming appears. Topics
			// added afterwards are bound directly by addTopic, because naming is then non-null.
			// Failures here are ignored.
			Kernel.getInstance().getService("kernel$naming",
					new ServiceListener()
					{
						public void onAvailable(ServiceEvent ev)
						{
							try
							{
								naming = (NamingSubsystem) Kernel.getInstance().getService(
										"kernel$naming");
								for (Iterator i = roots.entrySet().iterator(); i
										.hasNext();)
								{
									Map.Entry entry = (Map.Entry) i.next();
									RootTopic rt = (RootTopic) entry.getValue();
									String[] topics = rt
											.getSubscriptionNames();
									for (int j = 0; j < topics.length; j++)
										naming.bindObject(
												topics[j],
												new TopicDestination(
														topics[j]));
								}
							}
							catch (Exception ex)
							{
							}
						}
					});
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}

		try
		{
			// Topics must exist before the internal consumer queue and the durable restore, which
			// look up roots.
			loadConfig();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new ServiceException(ex.getMessage());
		}

		// Per-host internal queue; it is created only if missing and then opened for receiving.
		consumerName = "internal$tpc@" + Kernel.getInstance().getHostName();
		try
		{
			if (!queueManager.queueExists(consumerName))
				queueManager.createQueue(consumerName, (ConnectionContext) null);
			topicSession = queueManager.openReceiver(consumerName, null, null);
		}
		catch (Exception ex)
		{
			throw new ServiceException(ex.getMessage());
		}

		try
		{
			consumer = topicSession.createReceiver(false);
			messageProcessor = new MessageProcessor();
			// Arms the processor for one message. MessageProcessor.run re-arms it with a fresh
			// receiver after each one.
			consumer.sendCommand(messageProcessor);
		}
		catch (Exception ex)
		{
			throw new ServiceException(ex.getMessage());
		}
		try
		{
			durableSubscriptions = loadDurableSubscriptions();
		}
		catch (IOException e)
		{
			throw new ServiceException(
					"exception occured during loading durable subscriptions: "
							+ e);
		}

		/*
		 * restore durable subscriptions... durableSubscribers is a map keyed by
		 * Strings
		 */
		for (Iterator iterator = durableSubscriptions.keySet().iterator(); iterator
				.hasNext();)
		{
			String subscriptionKey = (String) iterator.next();
			/* get the subscription from the set of loaded durable subscriptions */
			SubscriptionKey subscription = (SubscriptionKey) durableSubscriptions
					.get(subscriptionKey);
			/* store the subscription under its own key */
			durableSubscriptions.put(subscription.getKey(), subscription);
			try
			{
				// Each restored durable subscription gets its queue, and its topic is defined if
				// absent. A failure from addTopic, such as "already defined", is ignored.
				queueManager.createQueue(subscription.getKey(),
						(ConnectionContext) null);
				final TopicDestination dest = new TopicDestination(
						rootName(subscription.getType()), subscription
								.getType());
				try
				{
					addTopic(dest.getTopicName());
				}
				catch (Exception ex)
				{
				}
				// A context of type "DURABLE" makes registerSubscriber skip checkSubscribeAccess,
				// so restored subscriptions are not access-checked again.
				ConnectionContext ctx = securityManager.createSimpleMessage(
						subscription.getName(), "DURABLE");
				ctx.setClientId(subscription.getName());
				int sub = addSubscriber(dest, subscription.getProperty(),
						subscription.isDurable(), subscription.getKey(), ctx);
				subscription.setSubscriber((Subscriber) subscribers.get(sub));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				throw new ServiceException(e.getMessage());
			}
		}

		try
		{
			Kernel.getInstance().getService("kernel$advisory",
					new ServiceListener()
					{
						public void onAvailable(ServiceEvent ev)
						{
							try
							{
								// Announces one consumer-add advisory per durable subscription
								// present when the advisory service becomes available.
								AdvisoryService adv = (AdvisoryService) Kernel.getInstance()
										.getService("kernel$advisory");

								for (Iterator iterator = durableSubscriptions
										.keySet().iterator(); iterator
										.hasNext();)
								{
									String subscriptionKey = (String) iterator
											.next();
									SubscriptionKey subscription = (SubscriptionKey) durableSubscriptions
											.get(subscriptionKey);
									adv.publish(subscription.getType(),
											subscription.getName(),
											AdvisoryService.topicType,
											AdvisoryService.consumerType,
											AdvisoryService.addType);
								}
							}
							catch (Exception ex)
							{
								ex.printStackTrace();
								if (log.isEnabledFor(Priority.WARN))
									log.warn("Exception:" + ex.getMessage());
							}
						}
					});
		}
		catch (Exception e)
		{
			throw new ServiceException(e.getMessage());
		}

	}

	protected void stop() throws ServiceException
	{
		// Shutdown order: close routing events, cancel multicast, close every live subscriber,
		// stop the processor and internal queue, then delete the root queues.
		if (log.isDebugEnabled())
			log.debug(I18NTools.getString("com.evvodex", "LOG.97"));
		if (routingEvents != null) routingEvents.publish(new Object[] { AdvisoryTopic.OP_CLOSE });
		if (multicastChannel != null) network.cancelMessage(multicastChannel);
		for (int sub = 0; sub < subscribers.size(); sub++)
		{
			// Skips null slots left by earlier removals.
			if (subscribers.get(sub) != null) removeSubscriber(sub);
		}
		subscribers.clear();
		if (durableSubscriptions != null) durableSubscriptions.clear();
		try
		{
			if (messageProcessor != null) messageProcessor.deactivate();
			topicSession.close();
		}
		catch (Exception ex) {}
		try
		{
			queueManager.deleteQueue(consumerName, false);
		}
		catch (Exception ex) {}
		for (Iterator i = roots.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			RootTopic rt = (RootTopic) entry.getValue();
			try
			{
				queueManager.deleteQueue("root$" + rt.getName2(), false);
			}
			catch (Exception ex) {}
		}
		roots.clear();
		pendingRoutes.clear();
		topicEntity.clear();
	}

	/**
	 * With a null subscriber id, the info is broadcast; otherwise it is sent to that id. Before
	 * routing resolves, it is queued for replay in arrival order.
	 */
	protected void routeTopicInfo(TopicInfo topicInfo)
	{
		if (routingEvents != null)
		{
			if (topicInfo.getSubscriberId() == null)
			{
				routingEvents
						.publish(new Object[] {
								AdvisoryTopic.OP_BROADCAST, topicInfo });
			}
			else
			{
				routingEvents.publish(new Object[] {
						AdvisoryTopic.OP_SEND, topicInfo.getSubscriberId(),
						topicInfo });
			}
		}
		else
		{
			pendingRoutes.add(topicInfo);
		}
	}

	/**
	 * Defines a topic, creating the queue of its root topic if needed
	 * 
	 * @param topic
	 *            the name of the topic to add
	 * @exception TopicException
	 *                if an error occurs
	 */
	public synchronized void addTopic(String topic) throws TopicException
	{
		// A duplicate definition throws instead of being ignored.
		if (isTopicDefined(topic))
		{
			throw new TopicException("Topic: '" + topic
					+ "' is already defined");
		}

		// For example, "sports.football.uk" gives names ["sports","football","uk"] and root key
		// "root$sports".
		String[] names = split(topic, ".");
		String qTopicName = "root$" + names[0];

		/* find root qm topic fifo */
		RootTopic root = (RootTopic) roots.get(qTopicName);
		if (root == null)
		{
			try
			{
				queueManager.createQueueFrom(qTopicName, this);
			}
			catch (Exception e)
			{
				throw new TopicException(e.getMessage());
			}
			// Re-reads the map after createQueueFrom, relying on createQueue having registered the
			// new root.
			root = (RootTopic) roots.get(qTopicName);
		}
		root.addSubscription(topic, names);
		if (naming != null)
			naming.bindObject(topic, new TopicDestination(topic));

		// Also registers the topic as a child of the topic management entity; removeTopic removes
		// it by the same name.
		Entity child = new Entity(topic, topic);

		topicEntity.addChild(child);
	}

	/**
	 * Removes a topic from its root topic
	 * 
	 * @param topic
	 *            the topic to remove
	 * @exception TopicException
	 *                if an error occurs
	 */
	public synchronized void removeTopic(String topic) throws TopicException
	{
		// Unknown topics throw. The root queue itself is kept even when its last subscription
		// goes.
		if (!isTopicDefined(topic))
		{
			throw new TopicException("Topic '" + topic + "' is unknown");
		}
		String[] names = split(topic, ".");
		String qTopicName = "root$" + names[0];
		RootTopic root = (RootTopic) roots.get(qTopicName);
		root.removeSubscription(topic, names);
		if (naming != null)
			naming.unbindObject(topic);

		topicEntity.removeChild(topic);
	}

	/**
	 * Checks if a topic exists or not. This method is thread safe.
	 * 
	 * @param topic
	 *            the topic is question
	 * @return true if the topic exists
	 */
	public synchronized boolean isTopicDefined(String topic)
	{
		// An empty or all-dot name yields no tokens, so names[0] throws
		// ArrayIndexOutOfBoundsException.
		String[] names = tokenize(topic);

		RootTopic root = (RootTopic) roots.get("root$" + names[0]);
		return root != null && root.findMatchingName(names) != null;
	}

	public synchronized TopicDestination ensureTopic(TopicDestination dest)
			throws javax.jms.JMSException,
			javax.jms.InvalidDestinationException
	{
		// Defines the topic if missing, ignoring any failure, then fills an unset queue name with
		// the root key. For example, "a.b" gets "root$a".
		String topic = dest.getTopicName();
		String[] names = tokenize(topic);

		String qTopicName = "root$" + names[0];
		RootTopic root = (RootTopic) roots.get(qTopicName);
		if (root == null || root.findMatchingName(names) == null)
		{
			try
			{
				addTopic(dest.getTopicName());
			}
			catch (Exception ex) {}
		}
		if (dest.getQueueName() == null)
		{
			dest.setQueueName(qTopicName);
		}
		return dest;
	}

	/**
	 * Joins tokens with <code>.</code>
	 * 
	 * @param tokens
	 *            the tokens to join
	 * @return the joined topic name
	 */
	protected static String joinTokens(String[] tokens)
	{
		// For example, {"a","b"} gives "a.b", and an empty array gives "".
		StringBuffer topic = new StringBuffer();
		for (int p = 0; p < tokens.length; p++)
		{
			if (p != 0) topic.append(".");
			topic.append(tokens[p]);
		}
		return topic.toString();
	}

	/**
	 * Returns the name of the root queue for a topic
	 * 
	 * @param topic
	 *            the topic at the root you want to find the txn queue for
	 * @return the name of the root queue
	 */
	public static String rootName(String topic)
	{
		// For example, "a.b.c" gives "root$a". A name with no tokens, such as "" or "..", gives
		// null.
		String[] tokens = split(topic, ".");
		String fifoName = null;
		if (tokens != null && tokens.length > 0)
		{
			fifoName = "root$" + tokens[0];
		}
		return fifoName;
	}

	private static String[] split(String topic, String delim)
	{
		// StringTokenizer drops empty tokens, so "a..b" splits into ["a","b"].
		StringTokenizer st = new StringTokenizer(topic, delim);
		String[] tokens = new String[st.countTokens()];
		int p = 0;
		while (st.hasMoreTokens())
		{
			tokens[p++] = st.nextToken();
		}
		return tokens;
	}

	/**
	 * Tokenizes a string using <code>.</code> as the delimiter
	 * 
	 * @param topic
	 *            the topic to tokenize
	 * @return the tokens in the topic
	 */
	public static String[] tokenize(String topic)
	{
		return split(topic, ".");
	}

	/**
	 * Registers a subscriber on a topic
	 * 
	 * @param topic
	 *            The topic to subscribe to
	 * @param messageSelector
	 *            the selector to select the messages with
	 * @param noLocal
	 *            the no-local flag of the subscriber
	 * @param addr
	 *            the address of the subscriber
	 * @param queued
	 *            whether the subscriber is suspended
	 * @return the subscriber ID
	 */
	public synchronized int subscribeTopic(String topic,
			MessageSelector messageSelector, boolean noLocal, String addr,
			boolean queued) throws AuthException
	{
		// The public subscribe variants all build a destination on the topic's root queue and
		// delegate to registerSubscriber. This one passes no context, so no access check runs, and
		// can start the subscriber suspended.
		TopicDestination dest = new TopicDestination(rootName(topic), topic);
		return registerSubscriber(dest, messageSelector, noLocal, addr, null,
				queued);
	}

	public synchronized int subscribeDefault(String topic,
			MessageSelector messageSelector, boolean noLocal, String addr)
			throws AuthException
	{
		TopicDestination dest = new TopicDestination(rootName(topic), topic);
		return registerSubscriber(dest, messageSelector, noLocal, addr, null,
				false);
	}

	public synchronized int subscribeWithOptions(String topic,
			MessageSelector messageSelector, boolean noLocal, String addr,
			ConnectionContext options) throws AuthException
	{
		TopicDestination dest = new TopicDestination(rootName(topic), topic);
		return registerSubscriber(dest, messageSelector, noLocal, addr,
				options, false);
	}

	public synchronized int addSubscriber(TopicDestination dest,
			MessageSelector messageSelector, boolean noLocal, String addr,
			ConnectionContext options) throws AuthException
	{
		return registerSubscriber(dest, messageSelector, noLocal, addr,
				options, false);
	}

	public synchronized int registerSubscriber(TopicDestination dest,
			MessageSelector messageSelector, boolean noLocal, String addr,
			ConnectionContext options, boolean queued) throws AuthException
	{
		int id = 0;
		String fifo = null;
		String topic = null;

		try
		{
			// If the destination throws JMSException, fifo and topic stay null.
			fifo = dest.getQueueName();
			topic = dest.getTopicName();
		}
		catch (JMSException ex) {}

		// The access check runs only for a non-null context whose subscription type is not
		// "DURABLE".
		if (options != null
				&& !options.getSubscriptionType().equals("DURABLE"))
			securityManager.checkSubscribeAccess(topic, options.getSession());

		// The destination's queue name must be a root key such as "root$a", or no root is found.
		RootTopic root = (RootTopic) roots.get(fifo);
		/* assign an ID for the new subscriber */
		id = subscribers.addFillingNull(null);

		/* Construct the new subscriber */
		Subscriber c = new Subscriber(id, topic, split(topic, "."), noLocal,
				messageSelector, options, addr);

		c.setOwner(root);
		c.setSuspended(queued);
		subscribers.set(id, c);
		// Hands the new subscriber to its root topic only after it is stored, so its id already
		// resolves in the list.
		root.publish(c);
		return id;
	}

	public synchronized String subscribeDurable(String durableName,
			TopicDestination dest, MessageSelector messageSelector,
			boolean nolocal, ConnectionContext options)
			throws AuthException, QueueOperationException, QueueException,
			QueueException2, TopicException
	{
		String topic = null;
		try
		{
			topic = dest.getTopicName();
		}
		catch (JMSException ex) {}
		// Checks durable access before anything is looked up or changed.
		securityManager.checkDurableAccess(topic, options.getSession());
		String absoluteName = SubscriptionKey.buildKey(options.getClientId(),
				durableName);

		SubscriptionKey subscription = (SubscriptionKey) durableSubscriptions
				.get(absoluteName);
		// If the topic, selector or noLocal flag differ from the stored subscription, the old
		// subscriber, queue, map entry and stored record are all removed before a new one is
		// created.
		if (subscription != null && subscription
				.isChanged(topic, messageSelector, nolocal))
		{
			removeSubscriber(subscription.getSubscriber().getId());
			queueManager.pauseQueue(absoluteName);
			queueManager.deleteQueue(absoluteName, false);
			durableSubscriptions.remove(absoluteName);
			try
			{
				deleteDurableSubscription(absoluteName);
				subscription = null;
			}
			catch (Exception ex)
			{
				throw new TopicException(
						"error deleting durable subscription: " + ex);
			}
		}

		// Saves the record before creating the queue; if saving fails, the map entry is rolled
		// back so memory and storage agree.
		if (subscription == null)
		{
			/* Create a durable subscription object */
			subscription = new SubscriptionKey(options.getClientId(),
					durableName, topic, messageSelector, nolocal);

			/* Add it to the durable subscriptions */
			durableSubscriptions.put(absoluteName, subscription);

			/* Save the durable subscriptions */
			try
			{
				saveDurableSubscription(absoluteName, subscription);
			}
			catch (Exception ex)
			{
				durableSubscriptions.remove(absoluteName);
				throw new TopicException(
						"Saving durable subscription exception: " + ex);
			}

			queueManager.createQueue(absoluteName, (ConnectionContext) null);

			/*
			 * Add it to the main set of remote and durable clients
			 */

			int subId = addSubscriber(dest, messageSelector, nolocal,
					absoluteName, options);
			subscription.setSubscriber((Subscriber) subscribers.get(subId));
		}
		// An unchanged existing subscription returns the same key without adding a second
		// subscriber.
		return absoluteName;
	}

	public synchronized void unsubscribeDurable(String durableName,
			ConnectionContext options) throws InvalidDestinationException,
			QueueOperationException, QueueException2, TopicException
	{
		String absoluteName = SubscriptionKey.buildKey(options.getClientId(),
				durableName);

		SubscriptionKey subscription = (SubscriptionKey) durableSubscriptions
				.get(absoluteName);
		// An unknown name throws InvalidDestinationException; otherwise the teardown matches the
		// changed-subscription path in subscribeDurable.
		if (subscription == null)
		{
			throw new InvalidDestinationException(
					"No this durable subscriber: " + absoluteName);
		}
		removeSubscriber(subscription.getSubscriber().getId());
		queueManager.pauseQueue(absoluteName);
		queueManager.deleteQueue(absoluteName, false);

		durableSubscriptions.remove(absoluteName);

		try
		{
			deleteDurableSubscription(absoluteName);
		}
		catch (IOException e)
		{
			throw new TopicException(
					"error deleting durable subscription: " + e);
		}
		return;

	}

	/**
	 * Removes a subscription from the topic manager
	 * 
	 * @param id
	 *            the id of the subscriber
	 */
	public synchronized void removeSubscriber(int id)
	{
		// Out-of-range ids and already removed slots are ignored, so repeated calls change
		// nothing.
		if (id < subscribers.size())
		{
			Subscriber subscriber = (Subscriber) subscribers.get(id);
			if (subscriber != null)
			{
				subscriber.close();
				subscribers.set(id, null);
			}
		}
	}

	/**
	 * Returns the topic names defined in the configuration
	 * 
	 * @return the array of topic string names
	 */
	public String[] getTopicDefinitions()
	{
		// Reads the configuration, not the live roots, so topics added at runtime are not listed.
		return Configuration.getStringArray("topics#topicdef");
	}

	/**
	 * Republishes each root's TopicInfo entries for the given category, broadcasting or sending by
	 * subscriber id, as routeTopicInfo does.
	 */
	private void reroute(String category)
	{
		for (Iterator i = roots.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			RootTopic rt = (RootTopic) entry.getValue();
			ArrayList subscribers = rt.getSubscribers(category);
			for (int j = 0; j < subscribers.size(); j++)
			{
				TopicInfo topicInfo = (TopicInfo) subscribers.get(j);
				if (topicInfo.getSubscriberId() == null)
					routingEvents.publish(new Object[] {
							AdvisoryTopic.OP_BROADCAST, topicInfo });
				else
					routingEvents.publish(new Object[] {
							AdvisoryTopic.OP_SEND, topicInfo.getSubscriberId(),
							topicInfo });
			}
		}
	}

	/**
	 * The remaining connection callbacks come only after routing registered this manager, by which
	 * time routingEvents is set.
	 */
	public synchronized void onConnected(ConnectionMessageEvent ev)
	{
		RouteTarget rt = routing.getRouteTarget(ev.getMessage());
		routingEvents.publish(new Object[] { AdvisoryTopic.OP_ADD,
				rt.getHost(), rt.getLabel() });
	}

	/**
	 * Removes the target, then drops each root's messages held for that connection.
	 */
	public synchronized void onDisconnected(ConnectionMessageEvent ev)
	{
		routingEvents.publish(new Object[] { AdvisoryTopic.OP_REMOVE,
				ev.getMessage() });
		for (Iterator i = roots.entrySet().iterator(); i.hasNext();)
		{
			Map.Entry entry = (Map.Entry) i.next();
			RootTopic rt = (RootTopic) entry.getValue();
			rt.removeMessagesFor(ev.getMessage());
		}
	}

	/**
	 * Failures during rerouting are printed and do not propagate to the caller.
	 */
	public synchronized void onReceived(ConnectionMessageEvent ev)
	{
		try
		{
			reroute(ev.getMessage());
		}
		catch (Exception ev2)
		{
			ev2.printStackTrace();
		}
	}

	public synchronized void onClosed(ConnectionMessageEvent ev)
	{}

	private class MulticastListener implements ProtocolHandler
	{
		/**
		 * Subscribes each non-null multicast topic and installs the reader; errors are logged and
		 * leave the session partly set up.
		 */
		public void initialize(Connection2 connection)
		{
			synchronized (TopicManager.this)
			{
				try
				{
					multicastSession = new TopicMulticastHandler(
							TopicManager.this, connection);
					for (int q = 0; q < multicastTopics.length; q++)
					{
						if (multicastTopics[q] != null)
							multicastSession.subscribe(multicastTopics[q]);
					}
					connection.setReader(new MulticastReader(TopicManager.this));
				}
				catch (Exception ex)
				{
					if (log.isEnabledFor(Priority.ERROR))
						log.error("Exception:" + ex.getMessage());
				}
			}
		}

		public void release(Connection2 connection)
		{
			releaseMulticast(connection);
		}
	}

	/**
	 * Handles one internal-queue message at a time. onMessage stores it in pendingMessage and
	 * submits this handler to the topic pool. run hands the TopicInfo to its root, then opens a
	 * new receiver and re-arms itself. If run fails, the internal queue is paused and no new
	 * receiver is armed.
	 */
	private class MessageProcessor extends AbstractMessageHandler
	{
		ObjectMessageImpl pendingMessage = null;

		/**
		 * Once set, no further message is taken or processed; both stop and cancel set it.
		 */
		boolean deactivated = false;

		void deactivate()
		{
			deactivated = true;
		}

		public boolean shouldRun()
		{
			return !deactivated;
		}

		public void onMessage(String id, Message msg)
		{
			if (!deactivated)
			{
				pendingMessage = (ObjectMessageImpl) msg;
				// run this in the topic pool
				topicPool.submit(this);
			}
		}

		public void onError(Exception ex)
		{
			pendingMessage = null;
		}

		public boolean isLongRunning()
		{
			return false;
		}

		public String getPoolName()
		{
			return "TopicPOOL";
		}

		public String getDescription()
		{
			return "process message from " + consumerName;
		}

		public void cancel()
		{
			deactivate();
		}

		public void run()
		{
			if (!deactivated)
			{
				try
				{
					TopicInfo message = (TopicInfo) pendingMessage.getObject();

					// Commits before handling, so the message is acknowledged even if the steps
					// below fail.
					consumer.commit();

					String qTopicName = "root$" + message.getTokens()[0];
					RootTopic root = (RootTopic) roots.get(qTopicName);
					if (root == null)
					{
						// A missing root is created by defining the info's filter as a topic.
						addTopic(message.getFilter());
						root = (RootTopic) roots.get(qTopicName);
					}
					root.handleEvent(message);

					consumer = topicSession.createReceiver(false);
					consumer.sendCommand(this);
				}
				catch (Exception ex)
				{
					try
					{
						queueManager.pauseQueue(consumerName);
					}
					catch (Exception eee) {}
				}
			}
		}
	}

	/**
	 * Load the durable subscriptions.
	 * 
	 * @exception IOException
	 *                if the durable subscriptions cannot be loaded
	 */
	protected abstract HashMap loadDurableSubscriptions() throws IOException;

	/**
	 * subscribeDurable calls this before creating the queue and drops the map entry if it throws.
	 */
	protected abstract void saveDurableSubscription(String absoluteName,
			Serializable subscription) throws IOException;

	/**
	 * Called after the subscriber and queue are removed; on failure, the in-memory entry is
	 * already gone.
	 */
	protected abstract void deleteDurableSubscription(String absoluteName)
			throws IOException;

	/**
	 * Returns the stored getType value of the client's durable subscription, which start() also
	 * uses as its topic, or null if there is none.
	 */
	public String getDurableName(String durableName, ConnectionContext options)
	{
		String absoluteName = SubscriptionKey.buildKey(options.getClientId(),
				durableName);

		SubscriptionKey subscription = (SubscriptionKey) durableSubscriptions
				.get(absoluteName);
		if (subscription != null)
		{
			return subscription.getType();
		}
		return null;

	}

}
