package timer;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A timer registry with multiple subscribers support.
 * The timer object is lazily created once per unique time period.
 * Object instantiation will only take place for the first listener of the
 * specified delay. The same timer tick instance will be refered to by all
 * other TimerListeners of the same period.
 *
 */

public class TimerManager {
	/**
	 * Keys are decimal strings: delay 500 is "500", and type byte -1 in timersByType is "-1".
	 */
	Hashtable timersById = new Hashtable();
	Hashtable timersByType = new Hashtable();
	private static TimerManager instance = null;

	private TimerManager() { }

	/**
	 * Lazily created on first call.
	 */
	public static synchronized TimerManager getInstance() {
		if (instance == null) {
			instance = new TimerManager();
		}
		return instance;
	}

	//--------------------------------------------------------------------
	// public api
	//--------------------------------------------------------------------

	public synchronized void addListener(long millis, TimerListener listener) {
		// The first listener for a delay creates the PeriodicTimer, and its addListener starts the
		// thread. Later listeners of the same delay share that instance.
		String key = String.valueOf(millis);
		PeriodicTimer timer = (PeriodicTimer) timersById.get(key);
		if (timer == null) {
			// Object to preserve memory: only create timers if subscribers exist
			timer = new PeriodicTimer(millis);
			timersById.put(key, timer);
		}
		timer.addListener(listener);
	}

	/**
	 * One TypedTimer per type byte, created on the first listener for that type.
	 */
	public synchronized void addTypedListener(byte type, TimerListener listener) {
		String key = String.valueOf(type);
		TypedTimer timer = (TypedTimer) timersByType.get(key);
		if (timer == null) {
			// Object to preserve memory: only create timers if subscribers exist
			timer = new TypedTimer(type);
			timersByType.put(key, timer);
		}
		timer.addListener(listener);
	}

	public synchronized void removeListener(long millis, TimerListener listener) {
		// An unknown delay or listener changes nothing. Once the count reaches 0, PeriodicTimer
		// has already signalled its thread to stop, and the entry is dropped here.
		String key = String.valueOf(millis);
		PeriodicTimer timer = (PeriodicTimer) timersById.get(key);
		if (timer != null) {
			timer.removeListener(listener);
			// Object to preserve memory: only remove timers if subscribers are removed
			// this method may be called with an invalid key to purge timers altogether
			// a listener was not added to so calls here may be made without 'valid state'
			if (timer.getListenerCount() == 0)
				timersById.remove(key);
		}
	}

	public synchronized void removeTypedListener(byte type, TimerListener listener) {
		String key = String.valueOf(type);
		TypedTimer timer = (TypedTimer) timersByType.get(key);
		if (timer != null) {
			timer.removeListener(listener);
			// Object to preserve memory: only remove timers if subscribers are removed
			// this method may be called with an invalid key to purge timers altogether
			// a listener was not added to so calls here may be made without 'valid state'
			if (timer.getListenerCount() == 0)
				timersByType.remove(key);
		}
	}

	public synchronized void removeTimer(long millis) {
		// Stops the timer and drops it whatever its listener count.
		String key = String.valueOf(millis);
		PeriodicTimer timer = (PeriodicTimer) timersById.get(key);
		if (timer != null) {
			timer.removeAllListeners();
			// Object to preserve memory: only remove timers if subscribers are removed
			// this method may be called with an invalid key to purge timers altogether
			// a listener was not added to so calls here may be made without 'valid state'
			timersById.remove(key);
		}
	}

	public synchronized void removeTypedTimer(byte type) {
		String key = String.valueOf(type);
		TypedTimer timer = (TypedTimer) timersByType.get(key);
		if (timer != null) {
			timer.removeAllListeners();
			// Object to preserve memory: only remove timers if subscribers are removed
			// this method may be called with an invalid key to purge timers altogether
			// a listener was not added to so calls here may be made without 'valid state'
			timersByType.remove(key);
		}
	}

	/**
	 * Stops every periodic and typed timer before emptying both maps, so no thread is left firing
	 * for a removed key.
	 */
	public synchronized void clear() {
		PeriodicTimer pTimer = null;
		for (Enumeration e = timersById.elements(); e.hasMoreElements(); ) {
			pTimer = (PeriodicTimer) e.nextElement();
			pTimer.removeAllListeners();
		}
		timersById.clear();

		TypedTimer tTimer = null;
		for (Enumeration e = timersByType.elements(); e.hasMoreElements(); ) {
			tTimer = (TypedTimer) e.nextElement();
			tTimer.removeAllListeners();
		}
		timersByType.clear();
	}
}
