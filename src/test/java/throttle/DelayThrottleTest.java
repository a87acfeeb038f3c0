/*
 * Checks that with a queue size of 20 above the threshold 10, computeDelay gives a positive delay
 * and a second call gives one no smaller.
 */
package throttle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DelayThrottleTest {

    @Test
    public void theDelayHoldsWhileTheQueueStaysAboveTheThreshold() throws Exception {
        DelayThrottle throttle = new DelayThrottle(10);
        throttle.setQueueSize(20);
        throttle.setActive(1);
        Thread.sleep(200);
        for (int i = 0; i < 5; i++)
            throttle.recordReceived(1);
        long first = throttle.computeDelay();
        long second = throttle.computeDelay();
        assertTrue(first > 0);
        assertTrue(first + " then " + second, second >= first);
    }
}
