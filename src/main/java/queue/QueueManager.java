/*
 * Builds and configures transactional queues. The constructor looks up the thread pool, timer and
 * JMX services from the Kernel singleton. createQueue reads per-queue settings from Configuration,
 * puts a MessageCache over the shared store and wires it into a TransactionalQueue. For queues
 * that are not temporary, it also publishes the settings as attributes under the parent entity and
 * as a JMX bean. Per-queue keys have the form queues#queuedef#<id>#<setting>, and the cachesize
 * and flowcontrolstartsize settings fall back to a queues#default# key before their hard-coded
 * default. The store and the two pools given to one manager are shared by every queue it creates.
 */
package queue;

import app.core.MessageConverter;
import app.config.JmxService;
import app.kernel.Attribute2;
import app.kernel.Entity;
import app.queue.BaseQueue;
import app.queue.QueueOperationException;
import app.queue.TransactionalQueue;
import app.threadpool.Pool;
import app.threadpool.PoolManager;

import com.evvodex.Kernel;
import com.evvodex.admin.Configuration;
import com.evvodex.jmx.QueueMBean;

import queue.store.MessageCache;
import queue.store.MessageStore;

import subscription.SubscriptionScheduler;

import throttle.DelayThrottle;

public class QueueManager implements QueueFactory
{
	/**
	 * These service handles are resolved once in the constructor; the timer and the two pools go
	 * straight into each TransactionalQueue that createQueue builds.
	 */
	PoolManager threadPool;
	Pool queueTimeoutPool;
	Pool	clientConsumerPool;

	SubscriptionScheduler timer;
	JmxService jmxRegistry;

	/**
	 * Backing store given to the constructor; each queue's MessageCache sits in front of this same
	 * store.
	 */
	MessageStore store;
	Entity attributeRegistry;
	
	/**
	 * @param s message store
	 * @param attributeRegistry parent entity of the queue entities
	 */
	public QueueManager(MessageStore s,Entity attributeRegistry )
	{
		super();
		store = s;
		// Services are fetched by name from the Kernel singleton and cast, so they must be
		// registered under these names before a manager is built. The pools come from the
		// thread-pool service, so that service is fetched first.
		threadPool = (PoolManager)Kernel.getInstance().getService("kernel$threadpool");
		timer = (SubscriptionScheduler)Kernel.getInstance().getService("kernel$timer");
		
		queueTimeoutPool = threadPool.getPool("QueueTimeoutPOOL");
		clientConsumerPool = threadPool.getPool("ClientConsumerPOOL");
		jmxRegistry = (JmxService)Kernel.getInstance().getService("kernel$jmx");
		this.attributeRegistry = attributeRegistry;
	}
	
	

	/**
	 * create a message queue
	 * @param id	queueid
	 * @return the created queue
	 * @throws QueueOperationException
	 */
	public BaseQueue createQueue (String id) throws QueueOperationException
	{
		// Cache size resolves in steps: the per-queue key, else queues#default#cachesize, else
		// 500. For id orders with only the default key set to 1000, cacheSize is 1000; with
		// neither key set it is 500.
		int defaultCacheSize = Configuration.getInt("queues#default#cachesize",500);
		int cacheSize = Configuration.getInt("queues#queuedef#"+id+"#cachesize",defaultCacheSize);

		MessageCache cache = new MessageCache(cacheSize,store);
		// Cleanup interval in milliseconds, read per queue only with no default key: 2*60*1000 =
		// 120000, i.e. two minutes.
		long iCleanupInterval = Configuration.getLong("queues#queuedef#"+id+"#cleanupinterval",2*60*1000);

		TransactionalQueue queue = new TransactionalQueue(cache,store,iCleanupInterval,timer,queueTimeoutPool,clientConsumerPool);
		
		// maxmessages defaults to -1; the same value is later published as max_message_count.
		int totalMessages = Configuration.getInt("queues#queuedef#"+id+"#maxmessages",-1);
		queue.setPriority(totalMessages);
		
		// The mode text is kept as written for the attribute and the bean, while parsePolicy turns
		// it into the value the queue uses; the default text is no_change.
		String mode = Configuration.getString("queues#queuedef#"+id+"#mode","no_change");
		queue.setDeliveryMode(MessageConverter.parsePolicy(mode));
		
		int daultFlowThreshold = Configuration.getInt("queues#default#flowcontrolstartsize",400);
		int flowThreshold = Configuration.getInt("queues#queuedef#"+id+"#flowcontrolstartsize",daultFlowThreshold);
		// A negative threshold from either key leaves the queue without a DelayThrottle listener;
		// zero or more installs one. With neither key set the threshold is 400.
		if(flowThreshold >= 0)
			queue.setListener(new DelayThrottle(flowThreshold));

		// Ids starting with temporaryq$ get no entity and no JMX bean; only the queue object
		// itself is returned for them.
		if(!id.startsWith("temporaryq$"))
		{
			Entity queueEntity = new Entity(id,id);
			attributeRegistry.addChild(queueEntity);
			// Each attribute records its type, a fixed default and the value in effect. The
			// cache_size default is the literal 500 even when queues#default#cachesize holds
			// another value.
			try
			{
				Attribute2	cacheSizeAttr = new Attribute2("cache_size");
				queueEntity.addProperty(cacheSizeAttr.getName(),cacheSizeAttr);
				// The Class objects are looked up lazily: the conditional fills the static field
				// on first use and reuses it afterwards.
				cacheSizeAttr.setType(integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass);
				cacheSizeAttr.setDescription("队列缓冲大小");
				cacheSizeAttr.setDefaultValue(new Integer(500));
				cacheSizeAttr.setValue(new Integer(cacheSize));
				
				Attribute2	maxMessageCount = new Attribute2("max_message_count");
				queueEntity.addProperty(maxMessageCount.getName(),maxMessageCount);
				maxMessageCount.setType(integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass);
				maxMessageCount.setDescription("队列最大消息数");
				maxMessageCount.setDefaultValue(new Integer(-1));
				maxMessageCount.setValue(new Integer(totalMessages));

				Attribute2	modeValue = new Attribute2("queue_mode");
				queueEntity.addProperty(modeValue.getName(),modeValue);
				modeValue.setType(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass);
				modeValue.setDescription("队列模式");
				modeValue.setDefaultValue("no_change");
				modeValue.setValue(mode);
			 
				// 队列运行时信息
				Attribute2	currentMessageCount = new Attribute2("current_message_count");
				// Runtime counters start at zero here; nothing in this method updates them
				// afterwards.
				queueEntity.addProperty(currentMessageCount.getName(),currentMessageCount);
				currentMessageCount.setType(integerClass == null ? integerClass = classForName("java.lang.Integer") : integerClass);
				currentMessageCount.setDescription("当前队列消息数");
				currentMessageCount.setDefaultValue(new Integer(0));
				currentMessageCount.setValue(new Integer(0));
				
				Attribute2	totalMessageCount = new Attribute2("total_message_count");
				queueEntity.addProperty(totalMessageCount.getName(),totalMessageCount);
				totalMessageCount.setType(longClass == null ? longClass = classForName("java.lang.Long") : longClass);
				totalMessageCount.setDescription("队列已收到的总消息数");
				totalMessageCount.setDefaultValue(new Long(0));
				totalMessageCount.setValue(new Long(0));
				
			}
			catch(Exception e)
			{
				// A failure while building attributes is only printed. The entity stays attached
				// to the registry with whatever attributes were added, and the JMX bean below is
				// still registered.
				e.printStackTrace();
			}
			
			// The bean gets the resolved values, so it shows per-queue or default settings, not
			// the attribute defaults.
			QueueMBean mbean = new QueueMBean(id,cacheSize,totalMessages,mode);
			jmxRegistry.registerBean(id,mbean,2);
		}
		
		return queue;
	}
	/**
	 * Cached Class objects shared by all instances and filled on first use by createQueue.
	 */
	static Class integerClass;
	static Class stringClass;
	static Class longClass;
	static Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			// A missing core class becomes an unchecked NoClassDefFoundError, so callers need no
			// checked handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
