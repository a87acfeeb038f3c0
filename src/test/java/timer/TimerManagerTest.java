/*
 * Checks that TimerManager does not hang when a listener removes itself from inside onTimer while
 * another thread adds a listener on the same 50 ms delay.
 */
package timer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class TimerManagerTest {

    /** As a client connection does: its timer listener removes itself while another thread adds one. */
    @Test(timeout = 30000)
    public void aListenerRemovingItselfWhileAnotherIsAddedDoesNotHang() throws Exception {
        // entered signals that onTimer is running; go holds it there until the adder thread has
        // started its call.
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch go = new CountDownLatch(1);
        TimerListener self = new TimerListener() {
            public void onTimer(TimerEvent e) {
                entered.countDown();
                try {
                    go.await();
                } catch (InterruptedException ex) {
                }
                TimerManager.getInstance().removeListener(50, this);
            }
        };
        TimerManager.getInstance().addListener(50, self);
        assertTrue(entered.await(10, TimeUnit.SECONDS));
        final TimerListener other = new TimerListener() {
            public void onTimer(TimerEvent e) {
            }
        };
        Thread adder = new Thread() {
            public void run() {
                TimerManager.getInstance().addListener(50, other);
            }
        };
        // A daemon thread, so an adder that stays stuck does not keep the JVM alive.
        adder.setDaemon(true);
        adder.start();
        // 200 ms gives the adder time to reach addListener while self is still inside onTimer.
        Thread.sleep(200);
        go.countDown();
        // Once released, the adder must finish within 5 s, or the assertion below fails.
        adder.join(5000);
        assertFalse(adder.isAlive());
        // TimerManager is a shared singleton, so the extra listener is removed to leave nothing
        // behind for other tests.
        TimerManager.getInstance().removeListener(50, other);
    }
}
