/*
 * A naming service keeps two synchronized maps: objects, from bound names to serializable objects,
 * and aliases, from alias names to bound names. On start it may open a third-party context, binds
 * static queues and aliases from configuration, then subscribes a temporary queue to the
 * "internal.naming" topic and starts a RequestHandler reading from it. Each incoming message goes
 * to the naming pool, where its payload is visited by a NamingRequestProcessor that looks up,
 * binds or unbinds a name and may reply on the message's reply-to queue. bindObject and
 * unbindObject repeat their change in the third-party context, if present, for the name and every
 * alias pointing at it. stop withdraws everything from that context, tears down the subscription
 * and receiver, and clears both maps.
 */
package com.evvodex.naming;

import I18N.I18NTools;

import app.core.MessageConverter;
import app.queue.AbstractMessageHandler;
import app.queue.QueueSubsystem;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.topic.TopicManager;
import app.visitor.EntityVisitor;
import app.visitor.NamedNode;
import app.visitor.NamedProducer;
import app.visitor.NamedSession;
import app.visitor.NamedTopic;
import app.visitor.Visitable;

import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.QueueDestination;

import message.ObjectMessageImpl;
import message.TextMessageImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import jms.QueueReceiverHandler;
import jms.QueueSenderHandler;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class NamingSubsystem extends BaseService {
	static Logger logger = Logger.getLogger("naming.Subsystem");

	Configuration config = null; 
	PoolManager threadPool = null;
	Pool namingPool = null;
	QueueSubsystem queueManager = null;
	TopicManager topicManager = null;

	/**
	 * Name of the temporary queue created in start; it receives the topic subscription and is
	 * purged in stop.
	 */
	String internalQueue = null;
	QueueReceiverHandler sessionFactory = null;
	ConsumerTransaction connection = null;
	/**
	 * Id returned by subscribeDefault in start and passed to removeSubscriber in stop.
	 */
	int internalSubscriptionId = 0;
    /**
     * Alias name to target name; the target is looked up as a key of objects, and only one level
     * of aliasing is resolved.
     */
    Map aliases = Collections.synchronizedMap(new HashMap());
	Map objects = Collections.synchronizedMap(new HashMap());
    RequestHandler requestHandler = null;
    ThirdPartyContext thirdPartyNaming = null;

    /**
     * Returns the first alias whose target equals value, or null; which one is first depends on
     * hash iteration order when several match.
     */
    private String findKeyByValue(String value) {
        String result = null;
        for (Iterator it = aliases.keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            if (((String)aliases.get(key)).equals(value)) {
                result = key;
                break;
            }
        }

        return result;
    }

    /**
     * Collects every alias pointing at value, returning an empty array rather than null when there
     * is none.
     */
    private String[] findKeysByValue(String value) {
        ArrayList keys = new ArrayList();
        for (Iterator it = aliases.keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            if (((String)aliases.get(key)).equals(value)) {
                keys.add(key);
            }
        }

        return (String[])keys.toArray(new String[keys.size()]);
    }

    /**
     * Removes through the iterator so the key set can shrink during the loop without a
     * ConcurrentModificationException.
     */
    private void removeAliasesByValue(String value) {
        for (Iterator it = aliases.keySet().iterator(); it.hasNext(); ) {
            String key = (String)it.next();
            if (((String)aliases.get(key)).equals(value)) {
                it.remove();
            }
        }
    }

	/**
	 * Replaces any earlier object under name, then rebinds it in the third-party context under the
	 * name and each alias targeting it. All third-party calls share one try, so a failure is
	 * logged, skips the remaining aliases, and leaves the local binding in place.
	 */
	public synchronized void bindObject(String name, Serializable obj) {
		objects.put(name, obj);

        if (thirdPartyNaming != null) {
            try {
                thirdPartyNaming.rebindObject(name, obj);
                String[] keys = findKeysByValue(name);
                if (keys != null && keys.length > 0) {
                    for (int idx = 0; idx < keys.length; idx++) {
                        thirdPartyNaming.rebindObject(keys[idx], obj);
                    }
                }
            } catch (Exception ignored) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
            }
        }
	}
	
	public synchronized void unbindObject(String name) {
        objects.remove(name);
        // Alias keys are captured before removeAliasesByValue runs; looking them up afterwards
        // would find none, and their third-party names would stay bound.
        String[] aliasKeys = findKeysByValue(name);
        removeAliasesByValue(name);

        if (thirdPartyNaming != null) {
            try {
                thirdPartyNaming.unbindName(name);
                String[] keys = aliasKeys;
                if (keys != null && keys.length > 0) {
                    for (int idx = 0; idx < keys.length; idx++) {
                        thirdPartyNaming.unbindName(keys[idx]);
                    }
                }
            } catch (Exception ignored) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Exception:" + ignored.getMessage());
                }
            }
        }

	}	
	
    /**
     * Unbinds the first name whose value is a queue destination with the given queue name.
     */
    public synchronized void unbindQueue(String queueName) {
    	
    	try {
            for (Iterator it = objects.keySet().iterator(); it.hasNext(); ) {
            	String key = (String)it.next();
            	Object value = objects.get(key);
            	if (!(value instanceof QueueDestination)) continue; 
            	String qName = ((QueueDestination)value).getQueueName();
            	if (qName != null && qName.equals(queueName)) {
            		unbindObject(key);
            		// The break is needed because unbindObject has just removed a key from
            		// objects, and continuing this iterator would throw
            		// ConcurrentModificationException.
            		break;
            	}
            }
    	} catch (Exception ignored) {
            if (logger.isEnabledFor(Priority.ERROR)) {
                logger.error("Exception:" + ignored.getMessage());
            }
            ignored.printStackTrace();
    	}    	
    }

	/**
	 * Resolves at most one alias step; with aliases {"cf" -> "l1@hostA"}, looking up "cf" returns
	 * objects.get("l1@hostA"), while a non-alias name is looked up directly.
	 */
	private synchronized Serializable lookupObject(String name) {
        String aliasRef = (String)aliases.get(name);
        if (aliasRef != null)
            name = aliasRef;

        return (Serializable)objects.get(name);
    }

    /**
     * Returns the first bound name whose value is a queue destination with the same queue name as
     * queue, or null when none matches.
     */
    private synchronized String findBoundName(QueueDestination queue) {
        String result = null;
        try {
            for (Iterator it = objects.keySet().iterator(); it.hasNext(); ) {
                String key = (String)it.next();
                Object value = objects.get(key);
                if (!(value instanceof QueueDestination))
                    continue;
                String qName = ((QueueDestination)value).getQueueName();
                if (qName != null && qName.equals(queue.getQueueName())) {
                    result = key;
                    break;
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        return result;
    }

    public QueueDestination createQueueFromName(String serializedName) throws Exception {
        // StringTokenizer merges adjacent delimiters and skips empty tokens, so the check is on
        // non-empty parts: "orders@node1" gives queue "orders" and server "node1", and "a@b@c" is
        // rejected.
        StringTokenizer tokens = new StringTokenizer(serializedName, "@");
        if (tokens.countTokens() != 2) {
            throw new Exception(" please specify queue name in the form of <queue>@<server name>!");
        }
        String queueName = tokens.nextToken();
        String serverName = tokens.nextToken();
        MessageConverter.validateNameWithServer(queueName);
        MessageConverter.validateServerName(serverName);

        // The destination is built from the whole serialized string, not from the two parsed
        // parts.
        return new QueueDestination(serializedName);
    }

	private void loadStaticQueues() {
        // The value is a comma-separated list of queue@server names; each is bound under its own
        // full name.
        String[] queues = config.getStrings("jndi#staticqueue", null, ",");
        if (queues == null) {
            return;
        }
        for (int idx = 0; idx < queues.length; idx++) {
            try {
                bindObject(queues[idx], createQueueFromName(queues[idx]));
            } catch (Exception ignored) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
            }
        }
    }

    /**
     * Records the alias locally only; nothing is published to the third-party context, and the
     * target need not be bound yet.
     */
    public synchronized void addAlias(String aliasName, String ref) {
        aliases.put(aliasName, ref);
    }

    public synchronized void loadAlias(String alias) {
        String aliasRef = "jndi#alias#" + alias + "#ref";
        String objectName = config.getString(aliasRef, null);
        if (objectName == null)
            return;
        // the ref names a listener, whose connection factory is bound as <listener>@<broker>
        objectName = objectName + "@" + Kernel.getInstance().getHostName();

        aliases.put(alias, objectName);
        Serializable referenced = lookupObject(objectName);
        // If the target is not bound yet, the alias is published later, when bindObject binds that
        // target and finds the alias through findKeysByValue.
        if (referenced != null && thirdPartyNaming != null) {
            try {
                thirdPartyNaming.rebindObject(alias, referenced);
            } catch (Exception ignored) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
            }
        }
    }

    private void loadAliases() {
        // Each entry is an alias name whose target is read by loadAlias from its own ref key.
        String[] lets = config.getStringArray("jndi#alias");
        if (lets == null)
            return;
        for (int idx = 0; idx < lets.length; idx++)
            loadAlias(lets[idx]);
    }
	
	/**
	 * A null name is ignored; the third-party unbind is attempted even if the alias was not stored
	 * locally.
	 */
	public synchronized void removeAlias(String aliasName) {
        if (aliasName == null)
            return;
        aliases.remove(aliasName);

        if (thirdPartyNaming != null) {
            try {
                thirdPartyNaming.unbindName(aliasName);
            } catch (Exception ignored) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
            }
        }
	}

    private void publishAllToThirdParty() throws Exception {
        String key;
        Object obj;
        String[] keys;

        for (Iterator it = objects.keySet().iterator(); it.hasNext(); ) {
            key = (String)it.next();
            obj = objects.get(key);
            try {
                // A failed rebind of the object itself is ignored, but a failed alias rebind below
                // is not caught here and ends the loop by propagating to the caller.
                thirdPartyNaming.rebindObject(key, obj);
            } catch (Exception ignored) {
            }
            keys = findKeysByValue(key);
            if (keys != null && keys.length > 0) {
                for (int idx = 0; idx < keys.length; idx++) {
                    thirdPartyNaming.rebindObject(keys[idx], obj);
                }
            }
        }
    }

    /**
     * Unbinds every alias and then every bound name, ignoring each failure separately so one bad
     * name does not stop the rest.
     */
    private void unpublishAllFromThirdParty() throws Exception {
        for (Iterator it = aliases.keySet().iterator(); it.hasNext(); ) {
            try {
                thirdPartyNaming.unbindName((String)it.next());
            } catch (Exception ignored) {
            }
        }

        for (Iterator it = objects.keySet().iterator(); it.hasNext(); ) {
            try {
                thirdPartyNaming.unbindName((String)it.next());
            } catch (Exception ignored) {
            }
        }
    }

	/**
	 * Reads requests from the internal queue through one consumer at a time, handing each message
	 * to the naming pool and registering itself again after each one.
	 */
	private class RequestHandler extends AbstractMessageHandler {
		ConsumerTransaction consumer = null;
		/**
		 * Current request, shared between onMessage and run; run clears it in its finally block.
		 */
		ObjectMessageImpl request = null;
		
		RequestHandler() {
			try {
				// sessionFactory must already be open, which is why start creates this handler
				// last.
				consumer = sessionFactory.createReceiver(false);
				consumer.sendCommand(this);
			} catch (Exception ignored) {
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
				ignored.printStackTrace();
			}
		}
		
		public boolean shouldRun() {
			return true;
		}

        public void onMessage(String consumerId, Message message) {
            try {
                // A message that is not an object message leaves request null; run then fails on
                // getObject, logs, and still registers again in finally.
                request = message instanceof ObjectMessageImpl ? (ObjectMessageImpl)message : null;
                namingPool.submit(this);
            } catch (Exception ignored) {
                ignored.printStackTrace();
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
            }
        }

		public void onError(Exception e) {
		}

		public boolean isLongRunning() {
			return false;
		}

		public String getPoolName() {
			return "JavaNamingPOOL";
		}

		public String getDescription() {
			return "Naming subsystem Request handler";
		}

		public void cancel() {
		}

		/**
		 * Commits the consumed message, then creates a fresh receiver before processing, so the
		 * finally block registers with the new receiver; if createReceiver fails, the old one is
		 * registered again.
		 */
		public void run() {
			try {
				consumer.commit();
				consumer = sessionFactory.createReceiver(false);
				
				// The payload must implement Visitable, and accept dispatches to the visit
				// overload matching its type; a reply-to that is not a QueueDestination causes a
				// ClassCastException, which is caught and logged.
				Visitable vis = (Visitable)request.getObject();
				NamingRequestProcessor req = new NamingRequestProcessor();
				req.setReplyTo((QueueDestination)request.getJMSReplyTo());
				vis.accept(req);
				
			} catch (Exception ignored) {
				ignored.printStackTrace();
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
			} finally {
				request = null;
				try {
					consumer.sendCommand(this);
				} catch (Exception e) {
					if (logger.isEnabledFor(Priority.ERROR)) {
						logger.error("Exception:" + e.getMessage());
					}
				}
			}
		}
		
	}
	
	/**
	 * Created for one request and holding its reply-to queue; when that is null, no visit method
	 * sends a reply.
	 */
	private class NamingRequestProcessor extends EntityVisitor {
		QueueDestination replyTo = null;
		
		void setReplyTo(QueueDestination replyTo) {
			this.replyTo = replyTo;
		}
		
		/**
		 * Replies with the looked-up object, or null for an unknown name, as a non-persistent
		 * message at priority 9; the sender is closed even if sending fails.
		 */
		public void visit(NamedTopic vis) {
			String name = vis.getName();
			Serializable obj = lookupObject(name);
			
			// send it back; an unknown name is answered with no object
			if (replyTo != null) {
				try  {
					QueueSenderHandler sender = queueManager.openSender(replyTo.getQueueName(), null);
					ProducerTransaction producer = sender.createSender();
					
					ObjectMessageImpl ret = new ObjectMessageImpl();
					ret.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					ret.setJMSDestination(replyTo);
					ret.setJMSPriority(9);
					ret.setObject(obj);

					try {
						producer.send(ret);
						producer.commit();
					} finally {
						sender.close();
					}
				} catch (Exception ignored) {
					ignored.printStackTrace();
                    if (logger.isEnabledFor(Priority.WARN)) {
                        logger.warn("Exception:" + ignored.getMessage());
                    }
				}
			}
		}		
		
		/**
		 * Binds only queues whose name ends with "@" plus this host. For other queues warning
		 * stays false, so nothing is bound and no reply is sent.
		 */
		public void visit(NamedProducer vis) {
			String name = vis.getName();
			QueueDestination queue = vis.getConnection();
			String errMsg = null;
			boolean warning = false; 
			
			try 
			{
                String internalName = queue.getQueueName();
                                
                if (internalName.endsWith("@" + Kernel.getInstance().getHostName())) {
                    warning = true;
                    if (name == null) {
                        // Example: with host "hostA", queue "replies@hostA" and a null name, the
                        // queue is bound as "replies@hostA".
                        name = internalName;
                    } 
    
                    // bind only if a new one
                    Object obj = lookupObject(name);
                    if (obj != null) {
                        // An existing binding, including one reached through an alias, is never
                        // overwritten; its message becomes the reply text.
                        throw new Exception("Object '" + name + "' has already binded!");
                    }
                	
                    bindObject(name, queue);
                }
				                                
			} catch (Exception ignored) {
				errMsg = ignored.getMessage();
			}
			                                
			// reply with the error message, or null on success
			if (warning && replyTo != null) {
				try  {
					QueueSenderHandler sender = queueManager.openSender(replyTo.getQueueName(), null);
					ProducerTransaction producer = sender.createSender();
					
					TextMessageImpl ret = new TextMessageImpl();
					ret.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					ret.setJMSDestination(replyTo);
					ret.setJMSPriority(9);
					ret.setText(errMsg);

					try {
						producer.send(ret);
						producer.commit();
					} finally {
						sender.close();
					}
				} catch (Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}		
		
		/**
		 * Like the producer case, it binds only queues ending with "@" plus this host and rejects
		 * a name already bound, but it also moves an existing binding of the same queue to the new
		 * name.
		 */
		public void visit(NamedSession vis) {
			String name = vis.getName();
			QueueDestination queue = vis.getConnection();
			String errMsg = null;
			boolean warning = false; 
			
			try 
			{
				if (queue.getQueueName().endsWith("@" + Kernel.getInstance().getHostName())) 
				{
                    warning = true;

                    // bind only if a new name
                    Object obj = lookupObject(name);
					if (obj != null) {
						throw new Exception("Object '" + name + "' has already binded!");
					}

                    // Example: if "q@hostA" is bound as "old" and the request names "new", then
                    // "old" and its aliases are unbound and "new" is bound, leaving the queue
                    // under one name.
                    String boundQueueAlias = findBoundName(queue);
                    if (boundQueueAlias != null) {
                        Serializable objref = lookupObject(boundQueueAlias);
                        if (objref != null) {
                            // Uses an exact class comparison, so a subclass of the request's queue
                            // class also counts as different.
                            if (objref.getClass() != queue.getClass())
                                throw new Exception("Can not rebind a different class!");

                            unbindObject(boundQueueAlias);
                        }
                    }

					bindObject(name, queue);
				}
				                                
			} catch (Exception ignored) {
				errMsg = ignored.getMessage();
			}

			// reply with the error message, or null on success
			if (warning && replyTo != null) {
				try  {
					QueueSenderHandler sender = queueManager.openSender(replyTo.getQueueName(), null);
					ProducerTransaction producer = sender.createSender();
					
					TextMessageImpl ret = new TextMessageImpl();
					ret.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
					ret.setJMSDestination(replyTo);
					ret.setJMSPriority(9);
					ret.setText(errMsg);

					try {
						producer.send(ret);
						producer.commit();
					} finally {
						sender.close();
					}
				} catch (Exception ignored) {
				}
			}
		}		
		
		/**
		 * Sends no reply; the object is unbound only when its class is exactly the temporary queue
		 * or temporary topic class, so subclasses and all other bound objects are left alone.
		 */
		public void visit(NamedNode vis) {
			String name = vis.getName();
			Serializable obj = lookupObject(name);
			// only temporary queues and topics are unbound on request
			if (obj != null && 
                    (obj.getClass() == (temporaryQueueClass == null ? (temporaryQueueClass = loadClass("com.evvodex.jms.TemporaryQueueImpl")) : temporaryQueueClass) ||
                     obj.getClass() == (temporaryTopicClass == null ? (temporaryTopicClass = loadClass("com.evvodex.jms.TemporaryTopicImpl")) : temporaryTopicClass)) ) {
				unbindObject(name);
			}			
		}
	}	
    
    /**
     * The config is stored first because the load methods read it, and the third-party context is
     * opened before loading so that static queues and aliases are published as they are bound.
     */
    protected void start(Configuration config) throws ServiceException {
        if (logger.isDebugEnabled()) logger.debug(I18NTools.getString("com.evvodex", "LOG.3"));

        this.config = config;

        if (this.config.getBoolean("jndi#thirdparty#enabled", false)) {
            try {
                thirdPartyNaming = new ThirdPartyContext(this.config);
            } catch (Exception ignored) {
                // Failing to open the third-party context does not stop the service; it runs with
                // local bindings only.
                thirdPartyNaming = null;
                if (logger.isEnabledFor(Priority.ERROR)) {
                    logger.error("Exception:" + ignored.getMessage());
                }
            }
        }

        threadPool = (PoolManager)Kernel.getInstance().getService("kernel$threadpool");
        namingPool = threadPool.getPool("JavaNamingPOOL");
        queueManager = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
        topicManager = (TopicManager)Kernel.getInstance().getService("kernel$topic");

        loadStaticQueues();
        loadAliases();
        
		try {
				
			if (!topicManager.isTopicDefined("internal.naming")) {
	            topicManager.addTopic("internal.naming");
			}			                
			
			// Topic messages reach the handler through this temporary queue: the subscription
			// routes them into it, and sessionFactory reads from it.
			internalQueue = queueManager.createTemporaryQueue();
			sessionFactory = queueManager.openReceiver(internalQueue, null, null);
			
			internalSubscriptionId = topicManager.subscribeDefault("internal.naming", null, false, internalQueue);
			requestHandler = new RequestHandler();
			
		} catch (Exception e) {
	        if (logger.isEnabledFor(Priority.ERROR)) {
	            logger.error("Exception:" + e.getMessage());
	        }
			// Any failure during topic, queue or handler setup aborts start with the original
			// message.
			throw new ServiceException(e.getMessage());
		}
    }

	/**
	 * Withdraws third-party names while both maps still hold them, since they are cleared only at
	 * the end; each teardown step has its own try so one failure does not skip the rest.
	 */
	protected void stop() throws ServiceException {
        if (logger.isDebugEnabled()) logger.debug(I18NTools.getString("com.evvodex", "LOG.31"));

        if (thirdPartyNaming != null) {
            try {
                unpublishAllFromThirdParty();
            } catch (Exception ignored) {
            }
            try {
                thirdPartyNaming.close();
            } catch (Exception ignored) {
            }
            thirdPartyNaming = null;
        }

        try { topicManager.removeSubscriber(internalSubscriptionId); } catch (Exception ignored) {}
        try { if (connection != null) connection.rollback(); } catch (Exception ignored) {}
        try { sessionFactory.close(); } catch (Exception ignored) {}
        try { queueManager.purgeQueue(internalQueue); } catch (Exception ignored) {}

        aliases.clear();
        objects.clear();
    }

    // cached temporary queue and topic implementation classes
    static Class temporaryQueueClass = null;
    /**
     * Loaded on first use by the NamedNode visit and cached in static fields shared by every
     * instance.
     */
    static Class temporaryTopicClass = null;

	/**
	 * Turns a missing class into a NoClassDefFoundError, so the NamedNode visit fails with an
	 * error instead of a checked exception.
	 */
	static Class loadClass(String s) {
		try {
			return Class.forName(s);
		} catch (java.lang.ClassNotFoundException ignored) {
			throw new java.lang.NoClassDefFoundError(ignored.getMessage());
		}
	}

}
