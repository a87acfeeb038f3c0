/*
 * Event object that carries either a timer id, such as the period PeriodicTimer passes, or a type
 * byte; the field not given keeps its zero default.
 */
package timer;

import java.util.EventObject;

public class TimerEvent extends EventObject {
	byte type = 0x00;
	long timerId = 0;

	public TimerEvent(Object source, long id2) {
		super(source);
		this.timerId = id2;
	}
	
	public TimerEvent(Object source, byte type) {
		super(source);
		this.type = type;
	}
	
	public long getTimerId() {
		return this.timerId;
	}
	
	public byte getType() {
		return this.type;
	}
}
