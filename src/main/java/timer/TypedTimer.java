package timer;

import java.util.Vector;

/**
 * The listeners registered for one timer type. Its events would carry the type
 * (TimerEvent(source, type)); nothing in the code fires them.
 */
public class TypedTimer {
	Vector listeners = new Vector();
	byte type;

	public TypedTimer(byte type) {
		this.type = type;
	}

	public void addListener(TimerListener l) {
		listeners.addElement(l);
	}

	public void removeListener(TimerListener l) {
		listeners.removeElement(l);
	}

	public void removeAllListeners() {
		listeners.removeAllElements();
	}

	public int getListenerCount() {
		return listeners.size();
	}
}
