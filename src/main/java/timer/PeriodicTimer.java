package timer;

import java.util.Vector;

/**
 * Fires a timer event repeatedly
 *
 */
 
public class PeriodicTimer extends Thread {
	/**
	 * Add, remove and fire all lock this Vector.
	 */
	Vector listeners;
	long period;
	boolean stopped = false;

	public PeriodicTimer(long millis) {
		this.period = millis;
		this.listeners = new Vector();
	}

	public long getPeriod() {
		return this.period;
	}

	public void addListener(TimerListener l) {
		synchronized (listeners) {
			this.listeners.addElement(l);
		}
		// Start timer thread when listener 1 is added
		if (this.listeners.size() == 1) {
			stopped = false;
			this.start();
		}
	}

	public void removeListener(TimerListener l) {
		synchronized (listeners) {
			this.listeners.removeElement(l);
		}
		// Kill timer when all listeners are removed
		if (this.listeners.size() == 0) {
			synchronized(this) {
				stopped = true;
				this.notify();
			}
		}
	}

	public void removeAllListeners() {
		synchronized (listeners) {
			this.listeners.removeAllElements();
		}
		synchronized(this) {
			stopped = true;
			this.notify();
		}
	}

	public int getListenerCount() {
		return listeners.size();
	}

	/**
	 * Callbacks run on a copy of the list taken under the list lock, so a concurrent add or remove
	 * does not wait for listeners to return.
	 */
	void fireEvent(TimerEvent evt) {
		Vector copy;
		synchronized (this.listeners) {
			copy = (Vector) this.listeners.clone();
		}
		TimerListener t;
		for (int i=0; i<copy.size(); i++) {
			t = (TimerListener) copy.elementAt(i);
			t.onTimer(evt);
		}
	}

	/**
	 * There is no notify here, so the thread stops only after its current wait ends, up to one
	 * period.
	 */
	public void cancel() {
		stopped = true;
	}

	public void run() {
		// stopped is checked under this monitor before waiting, so a notify from removeListener is
		// not missed. It is checked again after waking, so a stop during the wait fires no event.
		while (!stopped) {
			try {
				// sleep until next firing
				synchronized (this) {
					// See if canceled before waiting
					if (stopped) return;
					else this.wait(this.period);
				}
			} catch (Exception ignored) { }
			// See if canceled after waiting
			if (stopped) return;
			fireEvent(new TimerEvent(this, this.period));
		}
	}
}
