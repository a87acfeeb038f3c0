/*
 * Checks that a queue created by QueueManager takes its settings from the queue definition stored
 * in the configuration under the queue's name, read back through BaseQueue's getters.
 */
package queue;

import static org.junit.Assert.assertEquals;

import app.kernel.Entity;
import app.queue.BaseQueue;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.admin.Configuration;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import org.junit.Test;
import queue.store.FileMessageStore;

public class QueueManagerTest {

    @Test
    public void queueTakesItsMessageCapExpiryIntervalAndModeFromItsDefinition() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            // The keys for queue "capped" are read back as follows: maxmessages 3 through
            // getPriority, cleanupinterval 5000 through getTimeout, and mode persistent as
            // PERSISTENT_MODE.
            Configuration.setValue("queues#queuedef#capped#maxmessages", "3");
            Configuration.setValue("queues#queuedef#capped#cleanupinterval", "5000");
            Configuration.setValue("queues#queuedef#capped#mode", "persistent");
            String dir = Files.createTempDirectory("qmanager").toString();
            QueueManager manager = new QueueManager(new FileMessageStore(dir, dir, new HashSet()), new Entity("queue_entity", "queues"));

            BaseQueue queue = manager.createQueue("capped");
            queue.start();
            assertEquals(3, queue.getPriority());
            assertEquals(5000, queue.getTimeout());
            assertEquals(BaseQueue.PERSISTENT_MODE, queue.getDeliveryMode());
        } finally {
            // halt runs in finally so the kernel stops even when an assertion fails.
            kernel.halt();
        }
    }
}
