/*
 * Starts a managed broker and drives it through AdminImpl: first a reboot, then, on a new admin
 * connection, a shutdown. A restart counts as done once the "kernel$mgr" service is a different
 * non-null object. A stop counts as done once that service is gone and the port refuses
 * connections, while the test's own JVM keeps running.
 */
package app.kernel;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evvodex.Kernel;
import com.evvodex.KernelTest;
import com.evvodex.ServicesFixture;
import com.evvodex.admin.AdminImpl;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import org.junit.Test;

/** Restart and stop (commands 62 and 61) sent through AdminImpl to a broker running in the test. */
public class SubsystemManagerTest {

    @Test(timeout = 60000)
    public void restartsTheBrokerThenStopsItWithoutEndingTheJvm() throws Exception {
        int port = ServicesFixture.freePort();
        Kernel kernel = ServicesFixture.startBroker(ServicesFixture.MANAGED, KernelTest.TEST_LICENCE,
                Files.createTempDirectory("a1").toFile(), port);
        // Keeps the current manager service so the loop below can tell when the reboot has
        // replaced it.
        Object manager = kernel.getService("kernel$mgr");
        AdminImpl admin = new AdminImpl("jmp", "127.0.0.1", port, "guest", "guest");
        admin.connect();
        admin.reboot();
        admin.close();
        // Polls every 50 ms until the service is present again and is not the old object; the test
        // timeout bounds the wait.
        while (kernel.getService("kernel$mgr") == manager || kernel.getService("kernel$mgr") == null)
            Thread.sleep(50);

        // The first connection is closed by the reboot, so a new one is opened with retries.
        admin = connect(port);
        // A queue creation proves the restarted broker handles admin requests.
        admin.createQueue("afterreboot");
        admin.shutdown();
        admin.close();
        // After shutdown the manager service disappears; the socket check below then confirms the
        // listener is closed.
        while (kernel.getService("kernel$mgr") != null)
            Thread.sleep(50);
        try {
            new Socket(InetAddress.getLoopbackAddress(), port).close();
            fail("the stopped broker still listens");
        } catch (java.io.IOException expected) {
        }
    }

    /** Connects once the restarted broker reads admin requests again. */
    private AdminImpl connect(int port) throws Exception {
        // Retries every 100 ms with a new AdminImpl until connect succeeds; only the 60 s test
        // timeout ends a broker that never comes back.
        while (true) {
            AdminImpl admin = new AdminImpl("jmp", "127.0.0.1", port, "guest", "guest");
            try {
                admin.connect();
                return admin;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }
}
