/*
 * Checks that shutdown of a JDBC connection pool closes every connection it opened, counting open
 * sessions of an in-memory HSQLDB afterwards.
 */
package queue.store;

import static org.junit.Assert.assertEquals;

import com.evvodex.ServicesFixture;
import com.evvodex.admin.Configuration;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import org.junit.Test;

public class JdbcConnectionPoolTest {

    @Test
    public void shutdownClosesEveryConnectionOpenedEvenInTheSameMillisecond() throws Exception {
        // min 10 makes the pool open ten connections at once, close enough together to share a
        // millisecond; timeout and keepinterval are set to 0.
        Configuration.load(ServicesFixture.tempFile(
                "<config><queues><jdbc><min>10</min><timeout>0</timeout><keepinterval>0</keepinterval></jdbc>"
                + "</queues></config>").getPath());
        Class.forName("org.hsqldb.jdbcDriver");
        String url = "jdbc:hsqldb:mem:pooltest";

        new JdbcConnectionPool(url, "sa", "").shutdown();

        Connection probe = DriverManager.getConnection(url, "sa", "");
        ResultSet sessions = probe.createStatement().executeQuery("select count(*) from information_schema.system_sessions");
        sessions.next();
        // Only the probe's own session may remain, so any connection the pool left open raises the
        // count above 1.
        assertEquals(1, sessions.getInt(1));
        probe.close();
    }
}
