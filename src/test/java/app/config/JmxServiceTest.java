/*
 * Starts the service kernel from ServicesFixture for each test and halts it in a finally block.
 * One test fetches an MBean page from the HTTP console with Basic authentication, first with the
 * right credentials and then with a wrong password. The other test registers and unregisters many
 * beans and checks that the count of open file descriptors stays bounded.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import org.junit.Test;

public class JmxServiceTest {

    @Test
    public void consoleShowsThePoolBeanToTheConfiguredUserAndForbidsAWrongPassword() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            String page = "http://127.0.0.1:" + ServicesFixture.httpPort + "/mbean?objectname=ServerMonitor:name=TestPOOL";
            HttpURLConnection ok = open(page, "system:8888");
            assertEquals(200, ok.getResponseCode());
            assertTrue(read(ok.getInputStream()).contains("TestPOOL"));

            // Same page with a wrong password: the console is expected to answer 403, not 200.
            assertEquals(403, open(page, "system:wrong").getResponseCode());
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void registeringAndUnregisteringBeansKeepsNoFileOpen() throws Exception {
        Kernel kernel = ServicesFixture.start();
        try {
            JmxService jmx = (JmxService) kernel.getService("kernel$jmx");
            // Lists the Linux proc directory of this process's descriptors, so the count is the
            // number of files open now.
            int before = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 200; i++) {
                jmx.registerBean("Leak" + i, new mx4j.AbstractDynamicMBean() {}, 1);
                jmx.unregisterBean("Leak" + i);
            }
            // After 200 register and unregister cycles, growth of 100 or more descriptors counts
            // as a leak.
            assertTrue(new File("/proc/self/fd").list().length - before < 100);
        } finally {
            kernel.halt();
        }
    }

    /**
     * The request is only sent when the response code or stream is first read. The header carries
     * "Basic" plus the Base64 of user:password in UTF-8.
     */
    private static HttpURLConnection open(String url, String userAndPassword) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.getEncoder().encodeToString(userAndPassword.getBytes("UTF-8")));
        return connection;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end, and never 0 with a non-empty buffer, so the loop ends at end
        // of stream.
        for (int n; (n = in.read(buffer)) > 0;)
            out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
