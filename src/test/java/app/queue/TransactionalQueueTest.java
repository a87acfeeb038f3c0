/*
 * Tests TransactionalQueue directly over two message stores, JDBC on an hsqldb file and the file
 * store, in one run for each. One kernel and one temp directory are shared by the whole class, and
 * every test gets a new queue name and its own store. A restart is simulated by stopping the
 * queue, reopening the store with openStore(store) and building a new queue with startQueue().
 * Whatever the queue recovers then must have come from the store.
 */
package app.queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.admin.Configuration;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.SortedSet;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.TextMessage;
import message.TextMessageImpl;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import queue.store.FileMessageStore;
import queue.store.JdbcMessageStore;
import queue.store.MessageCache;
import queue.store.MessageStore;
import subscription.SubscriptionScheduler;

/** TransactionalQueue over the JDBC store (hsqldb file) and the file store. */
@RunWith(Parameterized.class)
public class TransactionalQueueTest {

    /**
     * Each test runs once with "jdbc" and once with "file" as storeType.
     */
    @Parameters(name = "{0}")
    public static Collection stores() {
        return Arrays.asList(new Object[][] { { "jdbc" }, { "file" } });
    }

    @Parameter
    public String storeType;

    /**
     * Static, so queue names keep counting across tests and both runs, for example "q1@test",
     * "q2@test"; no two tests share a queue name or swap directory.
     */
    static File dir;
    static int queues;
    MessageStore store;
    File swapDir;
    String name;

    @BeforeClass
    public static void startKernel() throws Exception {
        ServicesFixture.start();
        dir = Files.createTempDirectory("tqueue").toFile();
        // Set once before any store opens; each JdbcMessageStore created later reads these
        // settings, so all of them use the same database file under dir/db.
        Configuration.setValue("queues#jdbc#driver", "org.hsqldb.jdbcDriver");
        Configuration.setValue("queues#jdbc#connectionurl", "jdbc:hsqldb:file:" + new File(dir, "db").getPath() + "/store");
        Configuration.setValue("queues#jdbc#min", "2");
    }

    @AfterClass
    public static void stopKernel() {
        Kernel.getInstance().halt();
    }

    @Before
    public void openStore() throws Exception {
        // A new name per test, so store data left by an earlier test cannot show up in this one.
        name = "q" + (++queues) + "@test";
        swapDir = new File(dir, name);
        store = openStore(store);
    }

    @After
    public void closeStore() {
        // Only the JDBC store is shut down here; nothing is closed for the file store.
        if (store instanceof JdbcMessageStore)
            ((JdbcMessageStore) store).shutdown();
    }

    /** Opens the store anew on the same database or directories, closing the one given. */
    MessageStore openStore(MessageStore old) throws Exception {
        // A new JdbcMessageStore on the same database URL sees what the old one committed, so the
        // old one is shut down first.
        if (storeType.equals("jdbc")) {
            if (old != null)
                ((JdbcMessageStore) old).shutdown();
            return new JdbcMessageStore();
        }
        // Persistent and non-persistent messages go to two directories under this test's swap
        // directory; mkdirs does nothing when they already exist, so a reopen finds the earlier
        // files.
        File p = new File(swapDir, "pstmes");
        File np = new File(swapDir, "npstmes");
        p.mkdirs();
        np.mkdirs();
        return new FileMessageStore(p.getPath(), np.getPath(), new HashSet());
    }

    TransactionalQueue startQueue() throws Exception {
        SubscriptionScheduler timer = (SubscriptionScheduler) Kernel.getInstance().getService("kernel$timer");
        // The cache (size argument 100) sits in front of the same store the queue writes to, and
        // the timer comes from the shared kernel.
        TransactionalQueue queue = new TransactionalQueue(new MessageCache(100, store), store, 60000, timer, null, null);
        queue.setName(name);
        queue.start();
        return queue;
    }

    static TextMessage message(String text, int mode, long expiration) throws Exception {
        TextMessageImpl message = new TextMessageImpl();
        message.setText(text);
        message.setJMSDeliveryMode(mode);
        message.setJMSExpiration(expiration);
        return message;
    }

    static void send(BaseQueue queue, Message[] messages) throws Exception {
        // All messages go into one transaction and become visible at the single commit.
        Object tx = queue.getTransactionHandle();
        for (int i = 0; i < messages.length; i++)
            queue.enqueueMessage(tx, messages[i]);
        queue.commit(tx);
    }

    static String text(Message message) throws Exception {
        return ((TextMessage) message).getText();
    }

    @Test
    public void committedMessagesAreBrowsedThenReceivedInOrder() throws Exception {
        TransactionalQueue queue = startQueue();
        send(queue, new Message[] { message("a", DeliveryMode.PERSISTENT, 0) });
        Object tx = queue.getTransactionHandle();
        queue.enqueueMessage(tx, message("b", DeliveryMode.NON_PERSISTENT, 0));
        // The uncommitted "b" is not counted: 1 here and 2 after the commit.
        assertEquals(1, queue.getMessageCount());
        queue.commit(tx);
        assertEquals(2, queue.getMessageCount());

        SortedSet ids = queue.getAllMessageIds();
        assertEquals(2, ids.size());
        // Reading a message by ID from the cache does not consume it; the count stays 2.
        assertEquals("a", text(queue.getMessageFromCache((Comparable) ids.first())));
        assertEquals(2, queue.getMessageCount());

        Object session = queue.getSessionHandle();
        Message a = queue.receiveNoWait(session);
        assertEquals("a", text(a));
        // getAsid gives the string form of the message ID, the same as the first ID returned by
        // getAllMessageIds.
        assertEquals(ids.first().toString(), queue.getAsid(session, a));
        assertEquals("b", text(queue.receiveNoWait(session)));
        // After both messages are taken the queue returns null; the commit then removes them,
        // leaving the count at 0 and no IDs.
        assertNull(queue.receiveNoWait(session));
        queue.commit(session);
        assertEquals(0, queue.getMessageCount());
        assertTrue(queue.getAllMessageIds().isEmpty());
    }

    @Test
    public void rollbackRedeliversWithTheDeliveryCountWhichSurvivesARebuild() throws Exception {
        TransactionalQueue queue = startQueue();
        send(queue, new Message[] { message("a", DeliveryMode.PERSISTENT, 0) });
        Object session = queue.getSessionHandle();
        assertNotNull(queue.receiveNoWait(session));
        // Each rollback with true hands the message back; the next receive shows it as redelivered
        // with JMSXDeliveryCount 1, then 2.
        for (int count = 1; count <= 2; count++) {
            queue.rollback(session, true);
            session = queue.getSessionHandle();
            Message again = queue.receiveNoWait(session);
            assertTrue(again.getJMSRedelivered());
            assertEquals(count, again.getIntProperty("JMSXDeliveryCount"));
        }
        // Restart: the delivery count 2 must have been written to the store, since the new queue
        // reads it from there.
        queue.stop();
        store = openStore(store);
        queue = startQueue();
        assertEquals(2, queue.receiveNoWait(queue.getSessionHandle()).getIntProperty("JMSXDeliveryCount"));
    }

    @Test
    public void commitPastTheMaximumWaitsUntilAMessageIsConsumed() throws Exception {
        final TransactionalQueue queue = startQueue();
        // This test expects that, with priority set to 1, a commit that would put a second message
        // in the queue blocks until room is made.
        queue.setPriority(1);
        send(queue, new Message[] { message("a", DeliveryMode.NON_PERSISTENT, 0) });
        Thread second = new Thread() {
            public void run() {
                try {
                    // Errors are swallowed in the thread; a failed send shows up as the thread
                    // ending with no "b" to receive.
                    send(queue, new Message[] { message("b", DeliveryMode.NON_PERSISTENT, 0) });
                } catch (Exception e) {
                }
            }
        };
        second.start();
        // After 300 ms the sender must still be blocked in commit, with only "a" counted.
        second.join(300);
        assertTrue(second.isAlive());
        assertEquals(1, queue.getMessageCount());

        Object session = queue.getSessionHandle();
        assertEquals("a", text(queue.receiveNoWait(session)));
        // Committing the receipt of "a" frees room, so the blocked commit of "b" must finish
        // within 5 s.
        queue.commit(session);
        second.join(5000);
        assertFalse(second.isAlive());
        assertEquals("b", text(queue.receiveNoWait(queue.getSessionHandle())));
    }

    @Test
    public void expiredMessagesAreDropped() throws Exception {
        TransactionalQueue queue = startQueue();
        // "old" expired one second ago; an expiration of 0 means "new" never expires.
        send(queue, new Message[] { message("old", DeliveryMode.PERSISTENT, System.currentTimeMillis() - 1000),
                message("new", DeliveryMode.PERSISTENT, 0) });
        // Expiry must remove "old" from the store as well: after the restart only "new" is
        // received, and then nothing.
        queue.expireMessages();
        assertEquals(1, queue.getMessageCount());
        queue.stop();
        store = openStore(store);
        queue = startQueue();
        assertEquals("new", text(queue.receiveNoWait(queue.getSessionHandle())));
        assertNull(queue.receiveNoWait(queue.getSessionHandle()));
    }

    @Test
    public void persistentMessagesComeBackOnRebuildUntilTheContentIsDeleted() throws Exception {
        TransactionalQueue queue = startQueue();
        // Only "p" is persistent, so after the restart the count is 1 and "np" is gone.
        send(queue, new Message[] { message("p", DeliveryMode.PERSISTENT, 0),
                message("np", DeliveryMode.NON_PERSISTENT, 0) });
        queue.stop();
        store = openStore(store);
        queue = startQueue();
        assertEquals(1, queue.getMessageCount());
        Object session = queue.getSessionHandle();
        assertEquals("p", text(queue.receiveNoWait(session)));
        // The rollback returns "p" to the queue, so deleteContent has a stored message to remove;
        // the final restart must find none.
        queue.rollback(session, false);

        queue.deleteContent();
        assertEquals(0, queue.getMessageCount());
        queue.stop();
        store = openStore(store);
        assertEquals(0, startQueue().getMessageCount());
    }
}
