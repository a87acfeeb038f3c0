/*
 * Relays messages for one remote destination. Messages collect in a local proxy queue, and while
 * at least one routing connection is registered as a forwarder, a MessageForwarder takes them one
 * at a time and sends each over a chosen connection. Forwarders are kept sorted by usage when
 * ordered (round-robin) and by priority otherwise; selectForwarder picks the first one the message
 * has not visited. Adding the first forwarder starts consumption and removing the last stops it,
 * and each change fires an event on the router. A message is committed only after a successful
 * send response, and then a new receiver is set up for the next message.
 */
package routing;

import I18N.I18NTools;

import app.core.SortedBag;
import app.queue.AbstractMessageHandler;
import app.queue.QueueSubsystem;
import app.threadpool.Pool;
import app.threadpool.PoolManager;

import auth.ConnectionContext;

import message.JmsMessage;

import protocol.RoutingEnvelope;
import protocol.SendMessageResponse;

import jms.QueueReceiverHandler;
import jms.transaction.ConsumerTransaction;

import com.evvodex.Kernel;

import java.util.Iterator;
import java.util.TreeSet;

import javax.jms.Message;

import net.zaltato.ConnectionMessageEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class Repeater extends RouteTarget {
	static Logger logger = Logger.getLogger(Repeater.class);

	BaseSubsystem router;
	PoolManager threadPool;
	Pool pool;
	QueueSubsystem queue;
	SortedBag forwarders;
	String destination;
	String proxyName;
	boolean persistent;
	boolean ordered;
	boolean started;

	QueueReceiverHandler producerHandle = null;
	ConsumerTransaction consumer = null;
	MessageForwarder forwarder = null;

	Repeater(BaseSubsystem router, String destination, boolean persistent, boolean ordered) {
		// Iteration follows ConsumerEntry.compareTo, so the first element is always the next
		// candidate.
		this.forwarders = new SortedBag(new TreeSet()); // ensure order
		this.started = false;

		this.router = router;
		this.destination = destination;
		this.persistent = persistent;
		this.ordered = ordered;

		threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
		queue = (QueueSubsystem) Kernel.getInstance().getService("kernel$queue");

		pool = threadPool.getPool("RouteForwardingPOOL");
		// Example: destination "b" on host "a" gives the queue name proxy$b@a.
		proxyName = "proxy$" + destination + "@" + Kernel.getInstance().getHostName();

		// A failure here is only logged; the constructor still returns, and startForwarding later
		// tries to open this queue anyway.
		try {
			if (!queue.queueExists(proxyName))
				queue.createQueue(proxyName, (ConnectionContext) null);
		} catch (Exception e) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:" + e.getMessage());
		}
	}

	public void setPersistent(boolean b) {
		this.persistent = b;
	}

	public boolean isPersistent() {
		return this.persistent;
	}

	public String getHost() {
		return this.destination;
	}

	public String getLabel() {
		return this.proxyName;
	}

	/**
	 * Matches by reference, not by equals; callers run it while holding the forwarders lock.
	 */
	private ConsumerEntry findForwarder(RoutingConnection target) {
		ConsumerEntry entry = null;
		ConsumerEntry curr;
		Iterator iter = forwarders.iterator();

		while (iter.hasNext()) {
			curr = (ConsumerEntry) iter.next();
			if (curr.getTarget() == target) {
				entry = curr;
				break;
			}
		}
		return entry;
	}

	void addForwarder(RoutingConnection target, int priority) {
		synchronized (this.forwarders) {
			ConsumerEntry e = findForwarder(target);
			if (e == null) {
				this.forwarders.add(new ConsumerEntry(target, priority));
				// start forwarding is this is the 1st consumer
				if (!started)
					startForwarding();
			} else {
				// Update: add the priority, then remove and re-add to resort
				e.addPriority(priority);
				this.forwarders.remove(e);
				this.forwarders.add(e);
			}
		}
	}

	/**
	 * Drops the connection entirely, whatever priorities it held; a failed or rejected send uses
	 * this path.
	 */
	void removeForwarder(RoutingConnection target) {
		synchronized (this.forwarders) {
			ConsumerEntry e = findForwarder(target);
			if (e != null && e.getTarget() == target) {
				this.forwarders.remove(e);
				// stop forwarding if there are no more consumers
				if (this.forwarders.size() == 0)
					stopForwarding();
			}
		}
	}

	/**
	 * Removes one priority value, and the entry is kept only while other values remain. Example:
	 * with priorities {2,5}, releasing 5 re-adds the entry holding {2}; releasing 2 after that
	 * leaves none, so the entry is gone.
	 */
	void releaseForwarder(RoutingConnection target, int priority) {
		synchronized (this.forwarders) {
			ConsumerEntry e = findForwarder(target);
			if (e != null && e.getTarget() == target) {
				// remove target reference if this was the last priority value
				this.forwarders.remove(e);
				// The entry is taken out of the bag before its priorities change, so the bag is
				// not searched or re-sorted under a changed key.
				e.removePriority(priority);
				if (e.getPriorityCount() == 0) {
					// stop forwarding if there are no more consumers
					if (this.forwarders.size() == 0)
						stopForwarding();
				} else {
					this.forwarders.add(e);
				}
			}
		}
	}

	/**
	 * A persistent repeater is never idle, even when it has no forwarders.
	 */
	boolean isIdle() {
		return (!this.persistent && this.forwarders.size() == 0);
	}

	/**
	 * True while any forwarder is registered, whether or not forwarding has started.
	 */
	public boolean isLocal() {
		return this.forwarders.size() > 0;
	}

	// Handle starting&stopping when consumers connect/disconnect
	private void startForwarding() {
		// started is set before the setup calls; if they throw, it is cleared again and no
		// activation event fires.
		if (this.started) return;

		this.started = true;
		try {
			this.producerHandle = this.queue.openReceiver(this.proxyName, null, null);
			this.consumer = this.producerHandle.createReceiver(false);

			// A forwarder left over from an earlier start is cancelled, so it submits and runs no
			// further work.
			if (this.forwarder != null)
				this.forwarder.cancel3();

			this.forwarder = new MessageForwarder();
			// Hands the forwarder to the receiver; the queue then calls its onMessage with the
			// next message.
			this.consumer.sendCommand(this.forwarder);
		} catch (Exception e) {
			if (logger.isEnabledFor(Priority.ERROR))
				logger.error("Exception:" + e.getMessage());
			try {
				if (this.producerHandle != null)
					this.producerHandle.close();
			} catch (Exception ignored) { }
			this.started = false;
			return;
		}
		this.router.fireEvent("destinationActivated", new ConnectionMessageEvent(this.router, destination));
	}

	private void stopForwarding() {
		// The deactivation event fires first, before teardown and even if teardown fails.
		this.router.fireEvent("destinationDeactivated", new ConnectionMessageEvent(this.router, destination));
		try {
			if (this.forwarder != null)
				this.forwarder.cancel3();

			// Rolls back the pending receive, so that message is never committed.
			if (this.consumer != null) this.consumer.rollback();
		} catch (Exception ignored) { }

		try {
			if (this.producerHandle != null)
				this.producerHandle.close();
		} catch (Exception ignored) { }

		this.started = false;
	}

	// Select next message consumer (ordered:roundrobin, non-ordered:priority)
	private RoutingConnection selectForwarder(JmsMessage e) {
		RoutingConnection target = null;
		synchronized (forwarders) {
			ConsumerEntry entry;
			Iterator iter = this.forwarders.iterator();
			while (iter.hasNext()) {
				entry = (ConsumerEntry) iter.next();
				// Servers already on the message's visited list are skipped. If no unvisited
				// forwarder exists, the method returns null.
				if (!e.hasVisited(entry.getTarget().getServerName())) {
					if (this.ordered) {
						// Remove, increment then re-add to resort
						forwarders.remove(entry);
						// Raising the usage count and re-sorting moves this entry behind less-used
						// ones. Example: with usages A:0 and B:0, picking A gives B:0 then A:1, so
						// B is picked next.
						entry.incrementUsage();
						forwarders.add(entry);
					}
					target = entry.getTarget();
					break;
				}
			}
		}
		return target;
	}

	/**
	 * Inner Task class
	 *
	 */
	private class MessageForwarder extends AbstractMessageHandler {
		/**
		 * Holds the message between onMessage and run; one instance handles one message at a time
		 * and re-arms itself after each ack.
		 */
		JmsMessage message = null;
		boolean cancelled = false;
		
		void cancel3() {
			this.cancelled = true;
		}
		
		public boolean shouldRun() { 
			return !cancelled; 
		}
		
		public void onMessage(String queueName, Message message) {
			if (!this.cancelled) {
				// Runs on the receiver callback; the send itself is handed to the forwarding pool.
				this.message = (JmsMessage) message;
				pool.submit(this);
			}
		}

		public void onError(Exception e) {
			this.message = null;
		}

		public boolean isLongRunning() {
			return false;
		}

		public String getPoolName() {			
			return "RouteForwardingPOOL";
		}

		public String getDescription() {
			return "Message forwarder";
		}
		
		public void cancel() {
			this.cancel3();
		}

		public void run() {
			if (this.cancelled) return;

			// Source and target default to this host and the destination only when they are unset,
			// so a relayed message keeps the values it arrived with.
			if (this.message.getSourceName() == null) {
				this.message.setSourceName(Kernel.getInstance().getHostName());
			}
			if (this.message.getTargetName() == null) {
				this.message.setTargetName(destination);
			}
			// Adds this host to the message's visited list, which selectForwarder checks before
			// choosing a server.
			this.message.markVisited(Kernel.getInstance().getHostName());

			RoutingConnection target;
			RoutingEnvelope envelope;
			SendMessageResponse response;
			boolean ackReceived = false;

			// Each failed or rejected send drops that forwarder and tries the next one; the loop
			// ends on an ack or when no unvisited forwarder is left.
			loopUntilAck:
			while (!ackReceived) {
				target = selectForwarder(this.message);
				if (target != null) {
					try {
						envelope = new RoutingEnvelope(0, 0, this.message, true);
						response = (SendMessageResponse) target.send(envelope);
						if (response != null && response.isSuccess()) {
							ackReceived = true;
							// Ack is received, commit the message taken from the proxy queue
							try {
								// The forwarders lock orders this commit against stopForwarding,
								// which cancels this forwarder under the same lock when
								// removeForwarder empties the bag.
								synchronized (forwarders) {
									if (!this.cancelled) {
										consumer.commit();
										consumer = null;
									}
								}
							} catch (Exception e) { }

							// wait for the delay given in the response
							long bandwidth = response.getDelay();
							// A zero or negative delay skips the pause.
							if (bandwidth > 0)
								try { Thread.sleep(bandwidth); } catch (Exception ignored) { }

						} else {
							// response is null or rejected. drop the connection
							removeForwarder(target);
						}
					} catch (Exception e) {
						// most likely a network send error so remove consumer
						removeForwarder(target);
					}
				} else {
					if (logger.isEnabledFor(Priority.WARN))
						logger.warn(I18NTools.getString("com.evvodex", "LOG.61"));
					synchronized (forwarders) {
						if (!this.cancelled) {
							try { 
								// The message is rolled back rather than committed, because no
								// forwarder accepted it.
								consumer.rollback();
								consumer = null;
							} catch (Exception e) { }
							// no current forwarder can take it: stop until one is added
							stopForwarding();
						}
					}
					break loopUntilAck;
				}
			}
			
			if (ackReceived) {
				// message was acked: schedule next message
				try {
					synchronized (forwarders) {
						if (this.cancelled) return;
						// A new receiver is created for each message, since the previous one was
						// committed and cleared above.
						consumer = producerHandle.createReceiver(false);
						consumer.sendCommand(this);
					}
				} catch (Exception e) {
					if (logger.isEnabledFor(Priority.ERROR))
						logger.error("Exception:" + e.getMessage());
				}
			}
		}
	}

	/**
	 * consumers stored in a sorted list using a small helper that
	 * maintains consumer usage to ensure round-robin selection
	 * or priority-based on a non-ordered server.
	 */
	private class ConsumerEntry implements Comparable {
		RoutingConnection target;
		int usage = 0;
		/**
		 * getHighestPriority reads first() of this sorted collection, and compareTo uses that
		 * value.
		 */
		SortedBag priorities = new SortedBag(new TreeSet());

		ConsumerEntry(RoutingConnection target, int priority) {
			this.target = target;
			this.addPriority(priority);
		}

		RoutingConnection getTarget() {
			return this.target;
		}

		void addPriority(int priority) {
			this.priorities.add(new Integer(priority));
		}

		void removePriority(int priority) {
			Iterator iter = this.priorities.iterator();
			while (iter.hasNext()) {
				Integer curr = (Integer) iter.next();
				if (curr.intValue() == priority) {
					iter.remove();
					break;
				}
			}
		}

		int getPriorityCount() {
			return this.priorities.size();
		}

		int getHighestPriority() {
			return ((Integer) priorities.first()).intValue();
		}

		int getUsage() {
			return this.usage;
		}

		void incrementUsage() {
			// Wraps to zero at Integer.MAX_VALUE instead of overflowing to a negative value.
			this.usage = (this.usage == Integer.MAX_VALUE) ? 0 : (this.usage + 1);
		}

		public int compareTo(Object obj) {
			if (ordered) {
				// round-robin selection if ordered
				int usage2 = ((ConsumerEntry) obj).getUsage();
				// The entry with lower usage sorts first, which gives round-robin selection.
				return (this.usage - usage2);
			} else {
				// otherwise do priority-based selection
				ConsumerEntry e = (ConsumerEntry) obj;
				// An entry with no priorities sorts before one that has some. Otherwise the entry
				// with the smaller first value sorts first: 3 against 7 gives -4.
				if (this.priorities.isEmpty() && e.getPriorityCount() == 0)
					return 0;
				else if (this.priorities.isEmpty())
					return -1;
				else if (e.getPriorityCount() == 0)
					return 1;
				else 
					return (this.getHighestPriority() - e.getHighestPriority());
			}
		}

		public String toString() {
			return this.target.getServerName();
		}
	}

}
