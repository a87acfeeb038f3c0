/*
 * Tests the scheduler the kernel registers as "kernel$timer": a listener keeps firing until
 * unscheduled, and a listener that throws does not stop the others scheduled on the same delay.
 */
package subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;
import org.junit.Test;

public class SubscriptionSchedulerTest {

    @Test
    public void firesTheScheduledListenerUntilUnscheduled() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            SubscriptionScheduler scheduler = (SubscriptionScheduler) kernel.getService("kernel$timer");
            final AtomicInteger fired = new AtomicInteger();
            // The latch needs two firings, which shows the listener runs repeatedly rather than
            // once.
            final CountDownLatch twice = new CountDownLatch(2);
            TimerListener listener = new TimerListener() {
                public void onTimer(TimerEvent evt) {
                    fired.incrementAndGet();
                    twice.countDown();
                }
            };
            scheduler.schedule(100, listener, true);
            assertTrue(twice.await(10, TimeUnit.SECONDS));

            scheduler.unschedule(100, listener);
            // The first 150 ms let any firing already under way finish before the count is taken;
            // the next 400 ms, four 100 ms periods, must add no firing.
            Thread.sleep(150);
            int count = fired.get();
            Thread.sleep(400);
            assertEquals(count, fired.get());
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void aListenerThatThrowsDoesNotStopTheOthersOfItsDelay() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            SubscriptionScheduler scheduler = (SubscriptionScheduler) kernel.getService("kernel$timer");
            final CountDownLatch twice = new CountDownLatch(2);
            // The throwing listener is scheduled first on the 100 ms delay, and the second
            // listener on that delay must still be reached twice.
            scheduler.schedule(100, new TimerListener() {
                public void onTimer(TimerEvent evt) {
                    throw new IllegalStateException("listener failed");
                }
            }, true);
            scheduler.schedule(100, new TimerListener() {
                public void onTimer(TimerEvent evt) {
                    twice.countDown();
                }
            }, true);
            assertTrue(twice.await(10, TimeUnit.SECONDS));
        } finally {
            kernel.halt();
        }
    }
}
