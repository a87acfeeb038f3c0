/*
 * Runs the offline file service against a broker in the same JVM and checks the store-and-forward
 * path. alice uploads a file for bob over the control topic, bob lists and downloads it, and after
 * that it is no longer listed. The static ConfigManager instance is cleared while the Service is
 * built and restored straight afterwards. The service's start runs on its own thread. The upload
 * can return before the service marks the file finished, so listings are polled.
 */
package com.evvodex.extention.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ConfigManager;
import com.evvodex.Kernel;
import com.evvodex.KernelTest;
import com.evvodex.ServicesFixture;
import com.evvodex.extention.p2pfile.ProgressMonitor;
import com.evvodex.jms.ConnectionFactoryImpl;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The offline service with its store in a temporary directory, against the broker started behind
 * the licence check, and its clients.
 */
public class ServiceTest {

    static Kernel kernel;
    static Service service;
    static Object brokerConfig;
    static TopicConnection connection;
    static Topic control;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void start() throws Exception {
        int port = ServicesFixture.freePort();
        File dir = Files.createTempDirectory("x3").toFile();
        kernel = ServicesFixture.startBroker(ServicesFixture.BROKER, KernelTest.TEST_LICENCE, dir, port);

        // The service's config points at the broker's port and keeps files under the broker's
        // temporary directory. Its control topic, offline, is the one the clients use below.
        File config = ServicesFixture.tempFile(
                "<config><threadpool><minthreads>2</minthreads><maxthreads>4</maxthreads><idle>60000</idle>"
                + "</threadpool><offline><controlTopic>offline</controlTopic><IQServerTopic>iqserver</IQServerTopic>"
                + "<topicFactoryName>TopicConnectionFactory</topicFactoryName><url>jmp://127.0.0.1:" + port
                + "</url><fileReserveTime>60000</fileReserveTime><clearStartClock>25</clearStartClock>"
                + "<fileStorePath>" + dir.getPath() + "</fileStorePath><bindAddress>127.0.0.1</bindAddress>"
                + "</offline></config>");
        // The broker's JMX agent holds the one ConfigManager of this JVM; the service reads its own.
        Field instance = ConfigManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        brokerConfig = instance.get(null);
        // With the field cleared, the Service constructor reads its own config. The broker's
        // instance is put back on the next line.
        instance.set(null, null);
        service = new Service(config.getPath());
        instance.set(null, brokerConfig);
        new Thread() {
            public void run() {
                try {
                    // Exceptions from start are dropped here, so a failed start shows up later as
                    // a failed assertion or a test timeout.
                    service.start();
                } catch (Exception e) {
                }
            }
        }.start();

        connection = new ConnectionFactoryImpl("jmp", "127.0.0.1", port, 60000).createTopicConnection();
        control = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE).createTopic("offline");
    }

    @AfterClass
    public static void stop() throws Exception {
        connection.close();
        service.stop();
        kernel.halt();
    }

    File upload(String name, int size) throws Exception {
        File file = ServicesFixture.randomFile(tmp.newFolder(), name, size);
        FileSender sender = new FileSender(connection, control);
        // The receiver bob comes first and the sender alice second, as the later getSender check
        // confirms.
        assertTrue(sender.send("bob", "alice", file.getPath()));
        sender.close();
        return file;
    }

    /** The service marks an upload finished after the sender returns: wait for the listing. */
    FileItem awaitListed(FileReceiver receiver, String name) throws Exception {
        FileItem item = listed(receiver, name);
        // Polls up to 100 more times, 100 ms apart, which is about 10 seconds. It returns null if
        // the file never appears.
        for (int i = 0; item == null && i < 100; i++) {
            Thread.sleep(100);
            item = listed(receiver, name);
        }
        return item;
    }

    FileItem listed(FileReceiver receiver, String name) throws Exception {
        FileItem[] items = receiver.query("bob");
        // query can return null instead of an array, as the check for alice shows, so null is
        // handled before indexing.
        for (int i = 0; items != null && i < items.length; i++)
            if (items[i].getFileName().equals(name))
                return items[i];
        return null;
    }

    @Test(timeout = 60000)
    public void uploadedFileIsListedForItsReceiverAndDownloadedWhole() throws Exception {
        File file = upload("a.bin", 200000);
        FileReceiver receiver = new FileReceiver(connection, control);
        FileItem item = awaitListed(receiver, "a.bin");
        assertEquals(200000, item.getFileLength());
        assertEquals("alice", item.getSender());
        // Nothing is addressed to alice, and query then returns null rather than an empty array.
        assertNull(receiver.query("alice"));

        File dir = tmp.newFolder();
        assertTrue(receiver.receive("bob", item, dir.getPath()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(new File(dir, "a.bin").toPath()));
        // Once downloaded, the file is no longer listed for bob.
        assertNull(listed(receiver, "a.bin"));
        receiver.close();
    }

    @Test(timeout = 60000)
    public void downloadResumesFromAPartialFile() throws Exception {
        File file = upload("b.bin", 150000);
        byte[] data = Files.readAllBytes(file.toPath());
        File dir = tmp.newFolder();
        // The first 100000 bytes are written under the file name with .TF! appended, as an
        // interrupted download would leave them.
        FileOutputStream partial = new FileOutputStream(new File(dir, "b.bin.TF!"));
        partial.write(data, 0, 100000);
        partial.close();
        FileReceiver receiver = new FileReceiver(connection, control);
        final List progress = new ArrayList();
        receiver.setListener(new ProgressMonitor() {
            public void bytesTransferred(long totalSoFar) {
                progress.add(Long.valueOf(totalSoFar));
            }
        });

        assertTrue(receiver.receive("bob", awaitListed(receiver, "b.bin"), dir.getPath()));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "b.bin").toPath()));
        // The partial file is gone once the download completes.
        assertFalse(new File(dir, "b.bin.TF!").exists());
        // The first progress value is already above 100000, so the download resumed from the
        // partial file instead of starting at 0. The last value is the full 150000.
        assertTrue(((Long) progress.get(0)).longValue() > 100000);
        assertEquals(Long.valueOf(150000), progress.get(progress.size() - 1));
        receiver.close();
    }
}
