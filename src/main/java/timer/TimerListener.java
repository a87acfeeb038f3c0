/*
 * Callback interface that timers call with a TimerEvent each time they fire.
 */
package timer;

public interface TimerListener {
	public void onTimer(TimerEvent e);
}
