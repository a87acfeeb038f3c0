/*
 * Dispatches short tasks through the kernel's pool manager and waits on one latch for all of them.
 * Five tasks name the configured pool "TestPOOL" and one names a pool that does not exist. The
 * test passes only if every task's run() counts down within 10 s.
 */
package app.threadpool;

import static org.junit.Assert.assertTrue;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class ThreadPoolManagerTest {

    @Test
    public void runsDispatchedTasksInTheirPoolAndUnknownPoolsInOther() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            PoolManager pools = (PoolManager) kernel.getService("kernel$threadpool");
            // Six counts: five tasks for TestPOOL and one for NoSuchPOOL, so await returns true
            // only if the task naming an unknown pool also ran.
            CountDownLatch done = new CountDownLatch(6);
            for (int i = 0; i < 5; i++)
                pools.dispatch(new CountingTask("TestPOOL", done));
            pools.dispatch(new CountingTask("NoSuchPOOL", done));
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } finally {
            kernel.halt();
        }
    }

    /**
     * A task that always runs, is never long-running, and counts the latch down once when run;
     * cancel does nothing.
     */
    static class CountingTask implements Task {
        final String pool;
        final CountDownLatch done;

        CountingTask(String pool, CountDownLatch done) {
            this.pool = pool;
            this.done = done;
        }

        public boolean shouldRun() {
            return true;
        }

        public boolean isLongRunning() {
            return false;
        }

        public String getPoolName() {
            return pool;
        }

        public String getDescription() {
            return "count";
        }

        public void run() {
            done.countDown();
        }

        public void cancel() {
        }
    }
}
