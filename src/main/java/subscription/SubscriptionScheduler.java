/*
 * Service that runs timer listeners on pool threads. Repeatable requests share one
 * SubscriptionTimer per delay, keyed by the delay as a decimal string, so listeners with the same
 * period tick together; other requests each get their own timer, kept in pendingTimers. Each timer
 * is a long-running pool task that waits for its delay, calls a snapshot of its listeners, and
 * returns once it has none; cancel2 forces that by clearing the listeners and waking the wait.
 * start must run before schedule, because it fetches the thread pool; stop cancels every timer.
 */
package subscription;

import I18N.I18NTools;

import app.threadpool.PoolManager;
import app.threadpool.Task;

import com.evvodex.BaseService;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;

import org.apache.log4j.Logger;

public class SubscriptionScheduler extends BaseService {
	static Logger logger = Logger.getLogger("time.Sub");

	PoolManager threadPool = null;

	HashMap timersById = new HashMap(); // SubscriptionTimer
	ArrayList pendingTimers = new ArrayList();

	public synchronized void schedule(long msDelay, TimerListener listener, boolean repeatable) {
		if (repeatable) {
			// Example: a delay of 500 looks up the key "500". If a timer is found, the listener is
			// only added to it and nothing new is dispatched.
			SubscriptionTimer timer = (SubscriptionTimer) timersById.get(String.valueOf(msDelay));
			if (timer == null) {				
				SubscriptionTimer newTimer = new SubscriptionTimer(msDelay, listener);
				timersById.put(String.valueOf(msDelay), newTimer); 
				try {
					// Dispatch failures are ignored, and the timer stays in the map either way.
					threadPool.dispatch(newTimer);
				} catch (Exception ignored) { }
				
			} else {
				timer.addListener(listener);
			}

		} else {
			// Let it execute and go away
			SubscriptionTimer timer = new SubscriptionTimer(msDelay, listener);
			pendingTimers.add(timer);
			try {
				threadPool.dispatch(timer);
			} catch (Exception ignored) { }
		}
	}

	public synchronized void unschedule(long msDelay, TimerListener listener) {
		// Removes the listener from each pending timer it scans, but returns after the first timer
		// it empties, without touching the repeatable map.
		for (int i = 0; i < pendingTimers.size(); i++) {
			SubscriptionTimer curr = (SubscriptionTimer) pendingTimers.get(i);
			curr.removeListener(listener);
			// Remove if timer got emptied
			if (curr.isEmpty()) {
				curr.cancel2();
				pendingTimers.remove(i);
				return;
			}
		}

		if (timersById == null) {
			return;
		}
		
		String strDelay = String.valueOf(msDelay);
		SubscriptionTimer timer = (SubscriptionTimer) timersById.get(strDelay);
		if (timer != null) {
			timer.removeListener(listener);
			if (timer.isEmpty()) {
				timer.cancel2();
				timersById.remove(strDelay);
			}
		}
	}
				
	protected void start(Configuration config) throws ServiceException {
		if (logger.isDebugEnabled())
			logger.debug(I18NTools.getString("com.evvodex", "LOG.92"));

		threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
	}

	protected synchronized void stop() throws ServiceException {
		if (logger.isDebugEnabled())
			logger.debug(I18NTools.getString("com.evvodex", "LOG.93"));

		int i;

		// Cancelling wakes each timer's wait; its run loop then finds no entries and returns.
		for (i=0; i<pendingTimers.size(); i++) {
			SubscriptionTimer curr = (SubscriptionTimer) pendingTimers.get(i);
			curr.cancel2();
		}
		pendingTimers.clear();

		for (Iterator it=timersById.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry entry = (Map.Entry) it.next();
			SubscriptionTimer curr = (SubscriptionTimer) entry.getValue();
			curr.cancel2();
		}		
		timersById.clear();
	}
	


	private class SubscriptionTimer implements Task {
		long delay;
		ArrayList entries;
		long lastRun;
		
		/**
		 * Computed on first use; zero means not yet computed.
		 */
		private volatile int hashCache = 0;

		SubscriptionTimer(long ms, TimerListener listener) {
			this.entries = new ArrayList();
			this.lastRun = 0;
			delay = ms;
			this.addListener(listener);
		}
		
		/**
		 * Records when the listener joined, which run compares with its last run time.
		 */
		void addListener(TimerListener listener) {
			synchronized(entries) {
				TimedEntry te = new TimedEntry();
				te.time = System.currentTimeMillis();
				te.listener = listener;
				this.entries.add(te);
			}
		}

		void removeListener(TimerListener listener) {
			synchronized(entries) {
				Iterator iter = entries.iterator();
				while (iter.hasNext()) {
					TimedEntry te = (TimedEntry) iter.next();
					if (te.listener == listener) {
						iter.remove();
						return;
					}
				}
			}
		}

		boolean isEmpty() {
			return this.entries.size() == 0;
		}

		/**
		 * Clearing the entries and then notifying wakes run early; run sees the empty list and
		 * returns.
		 */
		void cancel2() {
			synchronized(entries) {
				this.entries.clear();
			}
			synchronized(this) { 
				this.notify(); 
			}
		} 
		
		/**
		 * Compares by delay only. A String argument is parsed as a delay, so a timer with delay
		 * 500 equals "500".
		 */
		public boolean equals(Object o) {
			if (o == null) return false;
			if (o instanceof String) {
				return Long.valueOf((String)o).longValue() == delay;
			} else {
				return ((SubscriptionTimer) o).delay == this.delay;
			}
		}

		public int hashCode() {
			// Generate hash value on first call to hashCode().
			if (hashCache == 0) {
				// Example: a delay of 500 gives 37*17+500 = 1129.
				hashCache = 37*17 + (int)this.delay;
			}
			return hashCache;
		}

		public boolean shouldRun() { 
			return true; 
		}
		
		// Task Implementation
		public boolean isLongRunning() {
			// Long-running because run keeps looping until its entries are emptied.
			return true; 
		}
		
		public String getPoolName() {
			return "SystemPOOL";
		}
		
		public String getDescription() {
			return 
				new StringBuffer("Timer, delay=") .
					append(delay) .
					toString();
		}

		public void cancel() {
			cancel2();
		}

		public void run() {
			while (true) {
				try { 
					// wait is used instead of sleep so that cancel2's notify can end the wait
					// early; exceptions from the wait are ignored.
					synchronized(this) { this.wait(delay); }
				} catch (Exception ignored) { }
				ArrayList list = null;
				synchronized(entries) {
					if (entries.size() == 0)
						return;
					// Listeners are called on a clone, outside the entries lock, so adding or
					// removing a listener does not wait for callbacks.
					list = (ArrayList) entries.clone();
				}
				if (list == null)
					return;
				TimerEvent te;
				for (int i=0, len=list.size(); i<len; i++) {
					TimedEntry entry = (TimedEntry) list.get(i);
					// A listener that joined after the last run is skipped once. Example: lastRun
					// 1000, joined at 1200, tick at 1500 skips it; the tick after that fires it,
					// since lastRun is then 1500.
					if (lastRun == 0 || lastRun > entry.time) {
						te = new TimerEvent(SubscriptionScheduler.this, delay);
						try {
							entry.listener.onTimer(te);
						} catch (Exception e) {
							// A failing listener is logged, and the remaining listeners still run.
							logger.error(getDescription(), e);
						}
					}
				}
				// Set after all callbacks, so listeners added during callbacks count as joined
				// before this run.
				lastRun = System.currentTimeMillis();
			}
		}

		private class TimedEntry {
			long time = 0;
			TimerListener listener = null;
		}
	}
}
