/*
 * Keeps the registry of named message queues on this host and manages their life cycle: creation
 * from configuration, on demand, from a caller's factory or as temporary queues, then start, stop,
 * purge and deletion. Names are turned into "name@host" keys before use. Each queue sits in a
 * QueueExpiryTimer in the queues map, guarded by queueLock, while listener sets are guarded by
 * listenerLock and aliases by their own monitor. Opening a sender, receiver or browser checks
 * access, creates and starts the queue if needed, and registers the handler as a queue listener.
 * While gathering is on, a timer callback copies message counts into the entity store and JMX.
 */
package app.queue;

import I18N.I18NTools;

import app.config.JmxService;
import app.core.TopicMatcher;
import app.core.MessageConverter;
import app.event.NamedEvent;
import app.event.NamedEventListener;
import app.kernel.Attribute2;
import app.kernel.Entity;
import app.kernel.ListenerSupport;
import auth.AuthException;
import auth.AuthManager;
import auth.ConnectionContext;
import browser.MessageIterator;
import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.QueueDestination;
import com.evvodex.naming.NamingSubsystem;
import jms.QueueReceiverHandler;
import jms.QueueSenderHandler;
import net.calralio.ConnectionListener;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;
import queue.QueueFactory;
import selector.node.MessageSelector;
import subscription.SubscriptionScheduler;
import service.ServiceListener;
import service.ServiceEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * Subclasses supply the queue factory, the temporary-name generator and the system and protected
 * queue tests, and onTimer is the statistics callback this class schedules on itself.
 */
public abstract class QueueSubsystem extends BaseService implements TimerListener {
	static Logger logger = Logger.getLogger("queue.Subsystem");

	Configuration admin = null;
	/**
	 * Maps full "name@host" keys to QueueExpiryTimer, where a null value marks a name reserved
	 * while its queue is built. It is null until start, created there, and cleared by stop.
	 */
	HashMap queues = null;
	/**
	 * Maps a queue name to the HashSet of listeners for that queue only, and a key may map to null
	 * after its last listener is removed.
	 */
	HashMap listenersByQueue = new HashMap();
	/**
	 * Listeners that are told about the events of every queue.
	 */
	HashSet globalListeners = new HashSet();
	/**
	 * Maps an alias pattern to a target queue name, guarded by synchronizing on the map itself
	 * rather than on either lock.
	 */
	HashMap aliases = new HashMap();

	// plugableParams
	QueueFactory queueFactory = null;
	AuthManager securityManager = null;
	NamingSubsystem naming = null;
	SubscriptionScheduler timer = null;
	ListenerSupport statsManager = null;
	JmxService jmx;
	/**
	 * Set and cleared by the connection listener registered in start, and scheduleSelf does
	 * nothing while it is false.
	 */
	boolean gathering = false;
	/**
	 * Stays -1 until start reads the configured interval, and non-positive values are never
	 * scheduled.
	 */
	long gatherInterval = -1;

	/**
	 * When both locks are held, queueLock is taken first, because startQueue and stopQueue notify
	 * listeners under listenerLock while their callers hold queueLock.
	 */
	final Object queueLock = new Object();
	final Object listenerLock = new Object();

	/**
	 * Per-kind counters that give each opened browser, sender and receiver a distinct id, and they
	 * are incremented under queueLock.
	 */
	long browserCounter = 0;
	long senderCounter = 0;
	long receiverCounter = 0;
	String hostName;

	Entity queueStore;

	public QueueSubsystem() {
	}

	abstract protected QueueFactory createQueueFactory();

	abstract protected String generateQueueName();

	public abstract boolean isSystemQueue(String qname);

	public abstract boolean isProtected(String qname);

	/**
	 * Drops the host suffix only when the name ends with this host's name, cutting at the first
	 * '@'. With hostName "h1", "orders@h1" becomes "orders", while "orders@h2" is returned whole.
	 */
	private String stripHostName(String name) {
		String res = null;

		if (name.endsWith(hostName)) {
			res = name.substring(0, name.indexOf('@'));
		} else {
			res = name;
		}
		return res;
	}

	// locks queueLock - moznaby to zrobic bez lockowania?
	private QueueExpiryTimer getOrCreateQueue(String qname) throws QueueException,
			QueueOperationException {
		QueueExpiryTimer otimer = null;

		// Callers must already hold queueLock, and the reservation lets the null check below treat
		// unknown and reserved names alike.
		if (!queueExists(qname)) {
			queues.put(qname, null);
		}
		otimer = (QueueExpiryTimer) queues.get(qname);
		if (otimer == null) {
			String name = stripHostName(qname);
			// If the factory throws, the finally block drops the entry so the failed name is not
			// left reserved, and the exception still reaches the caller.
			try {
				otimer = new QueueExpiryTimer(queueFactory.createQueue(name));
			} finally {
				// a queue the factory could not make leaves no entry behind
				if (otimer == null)
					queues.remove(qname);
			}
			// The queue keeps the full key as its name and the bare name as its description, and
			// the description is what the store, JMX and the naming alias use.
			otimer.getQueue().setName(qname);
			otimer.getQueue().setDescription(name);
			queues.put(qname, otimer);
		}
		return otimer;
	}

	/**
	 * Moves an existing queue's expiry timer from oldTimeout to newTimeout. A non-positive value
	 * on either side means there is nothing to remove or add, and a missing or still-reserved
	 * queue is left alone.
	 */
	private void scheduleQueueTasks(String qname, long oldTimeout, long newTimeout) {
		QueueExpiryTimer timer;

		synchronized (queueLock) {
			timer = (QueueExpiryTimer) queues.get(qname);
			if (timer == null) {
				return;
			}

			if (oldTimeout > 0)
				this.timer.unschedule(oldTimeout, timer);
			if (newTimeout > 0)
				this.timer.schedule(newTimeout, timer, true);
		}
	}

	/**
	 * Does the same move for the subsystem's own statistics callback, but only while gathering is
	 * on.
	 */
	private void scheduleSelf(long oldTimeout, long newTimeout) {
		if (!gathering)
			return;

		if (oldTimeout > 0)
			timer.unschedule(oldTimeout, this);
		if (newTimeout > 0)
			timer.schedule(newTimeout, this, true);
	}

	// locks queueLock
	@SuppressWarnings("unchecked")
	private void startQueue(QueueExpiryTimer otimer) throws QueueOperationException {

		notifyListeners(otimer.getQueue().getName(), "queueStartInitiated", new NamedEvent(
				QueueSubsystem.this, otimer.getQueue().getName()));
		otimer.getQueue().start();
		// The id becomes the start time, and any id other than -1 is what the naming callback in
		// start reads as a started queue.
		otimer.setId(System.currentTimeMillis());
		// create timer for this queue
		long timeout = otimer.getQueue().getTimeout();
		if (timeout > 0) {
			timer.schedule(timeout, otimer, true);
		}

		notifyListeners(otimer.getQueue().getName(), "queueStarted", new NamedEvent(
				QueueSubsystem.this, otimer.getQueue().getName()));
		// Naming may not be available yet, and in that case the onAvailable callback in start
		// binds the queue later. Binding failures are ignored and the queue stays started.
		if (naming != null) {
			String name = otimer.getQueue().getName();
			try {
				MessageConverter.validateNameWithServer(name);
				naming.bindObject(name, new QueueDestination(name));
				naming.addAlias(otimer.getQueue().getDescription(), name);
			} catch (Exception e) {

			}
		}
	}

	// locks queueLock
	@SuppressWarnings("unchecked")
	private void stopQueue(QueueExpiryTimer otimer) throws QueueOperationException {

		notifyListeners(otimer.getQueue().getName(), "queueStopInitiated", new NamedEvent(
				QueueSubsystem.this, otimer.getQueue().getName()));

		// remove timer
		long timeout = otimer.getQueue().getTimeout();
		// The expiry timer is unscheduled before the queue stops, keyed by the queue's current
		// timeout.
		if (timeout > 0) {
			timer.unschedule(timeout, otimer);
		}

		otimer.getQueue().stop();
		// -1 marks the holder as stopped, so a later naming callback skips it.
		otimer.setId(-1);

		notifyListeners(otimer.getQueue().getName(), "queueStopped", new NamedEvent(
				QueueSubsystem.this, otimer.getQueue().getName()));

		if (naming != null) {
			String name = otimer.getQueue().getName();
			try {
				MessageConverter.validateNameWithServer(name);
				naming.unbindObject(name);
			} catch (Exception e) {

			}
		}

	}

	// locks queueLock
	public boolean queueExists(String name) {
		// Unqualified names are qualified with this host, so "orders" is looked up as "orders@h1".
		// A reserved entry with a null value also counts as existing.
		if (name.indexOf('@') == -1) {
			name = name + '@' + hostName;
		}
		synchronized (queueLock) {
			return queues.containsKey(name);
		}
	}

	// locks queueLock
	public boolean isQueueRunning(String destName) {
		// Returns false for unknown names and for reserved entries whose queue is not built yet.
		if (destName.indexOf('@') == -1) {
			destName = destName + '@' + hostName;
		}
		synchronized (queueLock) {
			QueueExpiryTimer otimer = (QueueExpiryTimer) queues.get(destName);
			if (otimer != null) {
				if (otimer.getQueue().isRunning())
					return true;
			}
		}
		return false;
	}

	// locks queueLock
	public QueueSenderHandler openSender(String qname, ConnectionContext connection)
			throws QueueOperationException, AuthException, QueueException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}
		String username = "system"; // default for intenal-usage, no connection
		if (connection != null)
			username = connection.getSession().getUserName();
		String replyDest = null;
		QueueExpiryTimer otimer = null;
		long id = 0;
		QueueSenderHandler producer = null;

		// Under queueLock the code checks send access, unless there is no connection or the queue
		// is a system queue, then creates and starts the queue on demand and takes the next sender
		// id.
		synchronized (queueLock) {
			// is sending allowed ?
			if (connection != null && !isSystemQueue(qname)) {
				try {
					securityManager.checkSendAccess(qname, connection.getSession());
				} catch (AuthException e) {
					throw e;
				}
			}

			// Alias resolution runs after the access check, so permission is checked against the
			// name the caller used, not against the alias target.
			qname = resolveAlias(aliases, qname);
			otimer = getOrCreateQueue(qname);
			if (!otimer.getQueue().isRunning()) {
				startQueue(otimer);
			}
			id = senderCounter++;
		}
		// The handler is built outside queueLock, and if building or registering it throws, the
		// exception is swallowed and null is returned.
		try {
			Properties prop = new Properties();
			prop.setProperty("username",
					connection == null ? "Internal Usage" : connection.getUserName());
			prop.setProperty("clientid",
					connection == null ? "Internal Usage" : String.valueOf(connection.getClientId()));
			prop.setProperty("senderid", Long.toString(id));

			producer = new QueueSenderHandler(otimer, prop);
			addQueueListener(qname, producer);
		} catch (Exception e) {
		}
		return producer;
	}

	// locks queueLock
	public QueueReceiverHandler openReceiver(String qname, ConnectionContext connection,
			MessageSelector selector) throws QueueOperationException, AuthException, QueueException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}
		String username = "system"; // default for intenal-usage, no connection
		if (connection != null)
			username = connection.getSession().getUserName();
		String replyDest = null;
		QueueExpiryTimer otimer = null;
		long id = 0;
		QueueReceiverHandler receiver = null;

		synchronized (queueLock) {
			// is receiving allowed ?
			if (connection != null && !isSystemQueue(qname)) {
				try {
					securityManager.checkReceiveAccess(qname, connection.getSession());
				} catch (AuthException e) {
					throw e;
				}
			}

			// No alias resolution is applied here, so a receiver always opens the named queue
			// itself.
			otimer = getOrCreateQueue(qname);
			if (!otimer.getQueue().isRunning()) {
				startQueue(otimer);
			}
			id = receiverCounter++;
		}
		try {
			Properties prop = new Properties();
			prop.setProperty("username",
					connection == null ? "Internal Usage" : connection.getUserName());
			prop.setProperty("clientid",
					connection == null ? "Internal Usage" : String.valueOf(connection.getClientId()));
			prop.setProperty("receiverid", Long.toString(id));
			// The selector reaches the handler only as its expression in the properties.
			if (selector != null)
				prop.setProperty("selector", selector.getExpression());

			receiver = new QueueReceiverHandler(otimer, prop);
			addQueueListener(qname, receiver);
		} catch (Exception e) {
			// On failure the stack trace is printed and null is returned.
			e.printStackTrace();
		}
		return receiver;
	}

	// locks queueLock
	public MessageIterator openBrowser(String qname, ConnectionContext connection,
			MessageSelector selector) throws QueueOperationException, AuthException, QueueException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}

		String username = "system"; // default for intenal-usage, no connection
		if (connection != null)
			username = connection.getSession().getUserName();
		String replyDest = null;
		QueueExpiryTimer otimer = null;
		long id = 0;
		MessageIterator browser = null;

		// Browse access is checked for every connection, system queues included, unlike the send
		// and receive checks.
		synchronized (queueLock) {
			if (connection != null) {
				// is browsing allowed ?
				try {
					securityManager.checkBrowseAccess(qname, connection.getSession());
				} catch (AuthException e) {
					throw e;
				}
			}
			otimer = getOrCreateQueue(qname);

			if (!otimer.getQueue().isRunning()) {
				startQueue(otimer);
			}
			id = browserCounter++;
		}

		try {
			Properties prop = new Properties();
			prop.setProperty("username",
					connection == null ? "Internal Usage" : connection.getUserName());
			prop.setProperty("clientid",
					connection == null ? "Internal Usage" : String.valueOf(connection.getClientId()));
			prop.setProperty("browserid", Long.toString(id));
			if (selector != null)
				prop.setProperty("selector", selector.getExpression());

			// The browser gets the selector object itself as well as its expression in the
			// properties.
			browser = new MessageIterator(otimer, selector, prop);
			addQueueListener(qname, browser);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return browser;
	}

	// locks listenerLock
	// scope public
	public void addListener(NamedEventListener listener) {
		synchronized (listenerLock) {
			globalListeners.add(listener);
		}
	}

	// locks listenerLock
	// scope public
	public void addQueueListener(String qname, NamedEventListener listener) throws QueueException {
		// The name is qualified for the existence check but stored as given, so only listeners
		// stored under the full "name@host" key are found by notifyListeners.
		if (!queueExists(qname)) {
			throw new QueueException("queue '" + qname + "' is unknown");
		}
		synchronized (listenerLock) {
			HashSet queueListeners;
			queueListeners = (HashSet) listenersByQueue.get(qname);
			// A missing key, or one left mapped to null, gets a fresh set.
			if (queueListeners == null) {
				queueListeners = new HashSet();
				listenersByQueue.put(qname, queueListeners);
			}
			queueListeners.add(listener);
		}
	}

	// locks listenerLock
	// scope public
	public void removeListener(NamedEventListener listener) {
		synchronized (listenerLock) {
			globalListeners.remove(listener);
		}
	}

	// locks listenerLock
	// scope public
	public void removeQueueListener(String qname, NamedEventListener listener)
			throws QueueException {
		if (!queueExists(qname)) {
			throw new QueueException("queue '" + qname + "' is unknown");
		}
		synchronized (listenerLock) {
			HashSet queueListeners;
			queueListeners = (HashSet) listenersByQueue.get(qname);
			if (queueListeners != null) {
				queueListeners.remove(listener);
				// An emptied set is replaced by a null value instead of removing the key, and
				// addQueueListener and notifyListeners both treat null as no listeners.
				if (queueListeners.isEmpty()) {
					queueListeners = null;
					listenersByQueue.put(qname, queueListeners);
				}
			}
		}
	}

	// locks listenerLock
	// class private
	private void notifyListeners(String qname, String eventType, NamedEvent eventObject) {
		// Global listeners come first, then the queue's own listeners, and a listener in both sets
		// is called twice.
		ArrayList<NamedEventListener> listeners = new ArrayList<NamedEventListener>();

		synchronized (listenerLock) {

			for (Object q : globalListeners)
				listeners.add((NamedEventListener) q);

			HashSet queueListeners = (HashSet) listenersByQueue.get(qname);

			if (queueListeners != null) {
				Iterator iter = queueListeners.iterator();
				while (iter.hasNext()) {
					listeners.add((NamedEventListener) iter.next());
				}
			}
		}
		// Do notifications outside of the synchronized block
		for (int i = 0; i < listeners.size(); i++) {
			NamedEventListener listener = listeners.get(i);
			// Event types map to callbacks as follows: queueStartInitiated to onCreated,
			// queueStarted to onRemoved, queueStopInitiated to onUpdated and queueStopped to
			// onChanged. Any other type calls nothing.
			if (eventType.equals("queueStartInitiated")) {
				listener.onCreated(eventObject);
			} else if (eventType.equals("queueStarted")) {
				listener.onRemoved(eventObject);
			} else if (eventType.equals("queueStopInitiated")) {
				listener.onUpdated(eventObject);
			} else if (eventType.equals("queueStopped")) {
				listener.onChanged(eventObject);
			}
		}

	}

	// locks queueLock
	// class private
	private void restoreQueue(String definition) throws Exception {
		if (logger.isDebugEnabled()) {
			logger.debug(I18NTools.getString("com.evvodex", "LOG.52") + definition + "...");
		}

		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			// The host suffix is appended unconditionally after validation, so configured
			// definitions are bare names.
			MessageConverter.validateTopic(definition);
			definition += '@' + hostName;
			// The null put discards any holder already under this key, so getOrCreateQueue always
			// builds a new queue here.
			queues.put(definition, null);
			otimer = getOrCreateQueue(definition);
			startQueue(otimer);
		}
	}

	private void loadDefinedQueues() throws ServiceException {
		// A missing or empty list restores nothing. The first failing definition stops the loop
		// and is rethrown as a ServiceException carrying only its message.
		String[] queueDefinitions = admin.getStringArray("queues#queuedef");
		if ((queueDefinitions == null) || (queueDefinitions.length <= 0)) {
			return;
		}

		try {
			for (int i = 0; i < queueDefinitions.length; i++) {
				restoreQueue(queueDefinitions[i]);
			}
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
	}

	// locks queueLock
	// refreshes the message counters of running queues in the store and in JMX
	public void onTimer(TimerEvent event) {
		synchronized (queueLock) {
			for (Iterator it = queues.keySet().iterator(); it.hasNext();) {
				BaseQueue queue = ((QueueExpiryTimer) queues.get(it.next())).getQueue();
				if (queue != null && queue.isRunning()) {
					String name = queue.getDescription();
					// Store children and JMX beans are keyed by the bare description, not by the
					// full queue key.
					Entity qstore = queueStore.getChild(name);
					if (qstore != null) {
						try {
							Attribute2 current = qstore.getProperty("current_message_count");
							int storedCount = (Integer) current.getValue();
							// The count is narrowed to int to match the stored Integer. Store
							// attributes are written only when they change, while both JMX
							// attributes are set on every tick.
							int count = (int) queue.getMessageCount();
							if (storedCount != count) {
								current.setValue(new Integer(count));
							}
							Attribute2 total = qstore.getProperty("total_message_count");
							long storedTotal = (Long) total.getValue();
							long totalCount = queue.getDispatchedCount();
							if (storedTotal != totalCount) {
								total.setValue(new Long(totalCount));
							}
							jmx.setBeanAttribute(name, "LeftMessage", Integer.valueOf(String.valueOf(count)));
							jmx.setBeanAttribute(name, "TotalMessage", Long.valueOf(String.valueOf(totalCount)));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	protected void start(Configuration config) throws ServiceException {
		admin = config;

		queueFactory = createQueueFactory();

		securityManager = (AuthManager) Kernel.getInstance().getService("kernel$security");

		timer = (SubscriptionScheduler) Kernel.getInstance().getService("kernel$timer");

		jmx = (JmxService) Kernel.getInstance().getService("kernel$jmx");

		// The map is created and hostName read before loadDefinedQueues, because restoring fills
		// the map and appends the host name.
		queues = new HashMap();
		hostName = Kernel.getInstance().getHostName();
		loadDefinedQueues();
		try {
			// When naming appears, every queue whose holder id is not -1 is bound together with
			// its alias, and per-queue failures are skipped.
			Kernel.getInstance().getService("kernel$naming", new ServiceListener() {

				public void onAvailable(ServiceEvent event) {
					try {
						naming = (NamingSubsystem) Kernel.getInstance().getService("kernel$naming");
						for (Iterator iterator = queues.entrySet().iterator(); iterator.hasNext();) {
							Map.Entry entry = (Map.Entry) iterator.next();
							QueueExpiryTimer otimer = (QueueExpiryTimer) entry.getValue();

							if (otimer.getId() != -1) {
								try {
									MessageConverter.validateNameWithServer(otimer.getQueue().getName());
									naming.bindObject(otimer.getQueue().getName(),
											new QueueDestination(otimer.getQueue().getName()));
									naming.addAlias(otimer.getQueue().getDescription(),
											otimer.getQueue().getName());
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					}
				}
			});

			// When the manager service appears, a connection listener turns gathering on and
			// schedules onTimer on open, and unschedules it and turns gathering off on close.
			Kernel.getInstance().getService("kernel$mgr", new ServiceListener() {

				public void onAvailable(ServiceEvent event) {
					try {
						statsManager = (ListenerSupport) Kernel.getInstance().getService(
								"kernel$mgr");
						statsManager.addListener(new ConnectionListener() {
							public void onOpen() {
								gathering = true;
								scheduleSelf(-1, gatherInterval);
							}

							public void onClose() {
								scheduleSelf(gatherInterval, -1);
								gathering = false;
							}
						});
					} catch (Exception e) {
					}
				}
			});
		} catch (Exception e) {
			throw new ServiceException(e.getMessage());
		}
		// The default is 10000. A connection opened before this point scheduled nothing because
		// gatherInterval was still -1, so that case is scheduled here.
		gatherInterval = admin.getLong("queues#default#gatherinterval", 10000);
		if (gathering && gatherInterval > 0) {
			timer.schedule(gatherInterval, this, true);
		}
	}

	// locks queueLock
	protected void stop() throws ServiceException {
		if (logger.isDebugEnabled()) {
			logger.debug(I18NTools.getString("com.evvodex", "LOG.53"));
		}
		// Unschedules the statistics callback with the same interval that was used to schedule it.
		if (gathering && gatherInterval > 0) {
			timer.unschedule(gatherInterval, this);
		}
		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			for (Iterator it = queues.keySet().iterator(); it.hasNext();) {
				otimer = (QueueExpiryTimer) queues.get(it.next());
				// Each running queue is stopped in turn, and a failure is logged as a warning
				// while the remaining queues are still stopped before the map is cleared.
				if (otimer.getQueue().isRunning()) {
					try {
						stopQueue(otimer);
					} catch (Exception e) {
						if (logger.isEnabledFor(Priority.WARN)) {
							logger.warn("Exception:" + e, e);
						}
					}
				}
			}
			queues.clear();
		}

		listenersByQueue.clear();
		globalListeners.clear();

		queueStore.clear();
		queueFactory = null;
		securityManager = null;
		timer = null;
	}

	// locks queueLock
	public void createQueue(String qname, ConnectionContext connection)
			throws QueueOperationException, QueueExistsException, AuthException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}

		if (queueExists(qname)) {
			throw new QueueExistsException("queue '" + qname + "' exists!");
		}
		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			if (connection != null) {
				try {
					// With a connection, a security session is started before the queue is built,
					// and an AuthException leaves the map unchanged.
					securityManager.startSession(connection.getSession());
				} catch (AuthException e) {
					throw e;
				}
			}
			// Reserving the name makes getOrCreateQueue build the queue, and factory failures are
			// rethrown as QueueOperationException with the same message.
			queues.put(qname, null);
			try {
				otimer = getOrCreateQueue(qname);
			} catch (Exception e) {
				throw new QueueOperationException(e.getMessage());
			}
			startQueue(otimer);

		}
	}

	// locks queueLock
	public void createQueueFrom(String definition, QueueFactory factory) throws QueueOperationException,
			QueueExistsException {
		// Builds the queue with the caller's factory instead of the subsystem's, with the
		// existence check, registration and start all done under queueLock.
		if (definition.indexOf('@') == -1) {
			definition += '@' + hostName;
		}

		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			if (queueExists(definition)) {
				throw new QueueExistsException("Queue: '" + definition + "' already exists!");
			}
			String name = stripHostName(definition);
			otimer = new QueueExpiryTimer(factory.createQueue(name));
			otimer.getQueue().setName(definition);
			otimer.getQueue().setDescription(name);
			queues.put(definition, otimer);

			startQueue(otimer);
		}
	}

	// locks queueLock
	public void deleteQueue(String qname, boolean checkEmpty) throws QueueOperationException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}
		boolean mapChanged = false;
		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			try {
				// The queue is looked up through getOrCreateQueue, so an unknown name gets a queue
				// built, but not started, before the checks below.
				otimer = getOrCreateQueue(qname);
			} catch (QueueException e) {
				throw new QueueOperationException(e.getMessage());
			}

			// With checkEmpty true, a queue that still holds messages is left as it is and the
			// method returns without error. Otherwise the queue is stopped if running and then
			// unregistered.
			if (!checkEmpty
					|| (checkEmpty && (otimer.getQueue().getMessageCount() == 0))) {
				// stop queue if running
				if (otimer.getQueue().isRunning()) {
					stopQueue(otimer);
				}
				queues.remove(qname);
				mapChanged = true;
			}
		}
		// Cleanup runs after queueLock is released: listeners are keyed by the full name, while
		// the store child and JMX bean are keyed by the bare name.
		if (mapChanged) {
			synchronized (listenerLock) {
				listenersByQueue.remove(qname);
			}
			String name = stripHostName(qname);
			queueStore.removeChild(name);
			jmx.unregisterBean(name);
		}
	}

	// locks queueLock
	public String createTemporaryQueue() throws QueueOperationException {
		// The generated name is always qualified with this host. The queue is made transacted
		// before it starts, the full key is returned, and any creation failure becomes a generic
		// QueueOperationException.
		String uniqueName = generateQueueName();
		String hostedName = uniqueName + '@' + hostName;
		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			queues.put(hostedName, null);
			try {
				otimer = getOrCreateQueue(hostedName);
			} catch (Exception e) {
				throw new QueueOperationException("Unknown exception!");
			}
			otimer.getQueue().setTransacted(true);
			startQueue(otimer);
		}
		return hostedName;
	}

	// locks queueLock
	public void purgeQueue(String qname) throws QueueOperationException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}
		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			try {
				otimer = getOrCreateQueue(qname);
			} catch (QueueException e) {
				throw new QueueOperationException(e.getMessage());
			}

			// Content is deleted and the queue stopped only if it is running. It is unregistered
			// either way, and its listeners, store entry and JMX bean are removed after queueLock
			// is released.
			if (otimer.getQueue().isRunning()) {
				otimer.getQueue().deleteContent();
				stopQueue(otimer);
			}
			queues.remove(qname);
		}
		// no listeners anymore
		synchronized (listenerLock) {
			listenersByQueue.remove(qname);
		}
		String name = stripHostName(qname);
		queueStore.removeChild(name);
		jmx.unregisterBean(name);
	}

	// locks queueLock
	public void pauseQueue(String qname) throws QueueOperationException {
		if (qname.indexOf('@') == -1) {
			qname = qname + '@' + hostName;
		}
		QueueExpiryTimer otimer = null;
		synchronized (queueLock) {
			try {
				otimer = getOrCreateQueue(qname);
			} catch (QueueException e) {
				throw new QueueOperationException(e.getMessage());
			}

			// Deletes the content of a running queue and leaves it registered and running, while a
			// stopped queue is left untouched.
			if (otimer.getQueue().isRunning()) {
				otimer.getQueue().deleteContent();
			}
		}
	}

	/**
	 * A null dest removes the alias. Otherwise dest must name a known queue, qualified with this
	 * host if bare, and is stored as given, replacing any earlier mapping for the alias.
	 */
	public void setAlias(String alias, String dest) throws QueueException {
		// queueExists takes queueLock, so it runs before the aliases lock: openSender holds
		// queueLock while it resolves aliases, and the opposite order deadlocks with it.
		if (dest != null && !queueExists(dest)) {
			throw new QueueException("queue '" + dest + "' is unknown!");
		}
		synchronized (aliases) {
			if (dest == null) {
				aliases.remove(alias);
			} else {
				aliases.put(alias, dest);
			}
		}
	}

	// class private
	private String resolveAlias(HashMap aliases, String destination) {
		// Returns the target of the first alias key that TopicMatcher matches against the
		// destination, or the destination unchanged. HashMap order decides which key wins when
		// several match.
		String res = destination;
		TopicMatcher matcher = new TopicMatcher();

		synchronized (aliases) {
			for (Iterator iter = aliases.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				if (matcher.matches(destination, key)) {
					res = (String) aliases.get(key);
					break;
				}
			}
		}

		return res;
	}

	/**
	 * Returns null rather than an empty array when no queues exist; otherwise it returns the full
	 * keys in map order, reserved names included.
	 */
	public String[] getQueueNames() {
		String[] res = null;
		synchronized (queueLock) {
			if (queues.size() > 0) {
				res = new String[queues.size()];
				int i = 0;
				for (Iterator it = queues.keySet().iterator(); it.hasNext();) {
					res[i++] = (String) it.next();
				}
			}
		}
		return res;
	}

}
