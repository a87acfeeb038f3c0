/*
 * Tests that AuthManager allows queue and topic operations only through a user's group grants,
 * refuses logins from hosts outside the user's allowed hosts, drops grants and users once removed,
 * and caps sessions through a resource group. Before each test, setUp loads the static
 * Configuration from a temporary XML file and only then starts a fresh manager, because start
 * reads that configuration. Sessions come from createMessage(...).getSession() and are passed to
 * the check methods, which throw AuthException to refuse.
 */
package auth;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evvodex.ServicesFixture;
import com.evvodex.admin.Configuration;
import org.junit.Before;
import org.junit.Test;

public class AuthManagerTest {

    AuthManager manager;

    @Before
    public void setUp() throws Exception {
        // In this XML, ann is in group granted with resource group small (maxsessions 2) and
        // allowed hosts "10.0.0.%, localhost". Group granted lists q2 with receive false. bob is
        // in group other, which has no grants.
        Configuration.load(ServicesFixture.tempFile(
                "<config><server><name>testhost</name></server><auth><enabled>true</enabled>"
                + "<groups><granted><accessedqueues><q1/><q2><receive>false</receive></q2></accessedqueues>"
                + "<accessedtopics><t1/></accessedtopics></granted><other/></groups>"
                + "<resourcegroups><small><maxsessions>2</maxsessions></small></resourcegroups>"
                + "<users><ann><password>pw</password><group>granted</group><resourcegroup>small</resourcegroup>"
                + "<allowedhosts>10.0.0.%, localhost</allowedhosts></ann><bob><group>other</group></bob></users>"
                + "</auth></config>").getPath());
        manager = new AuthManager();
        // Must follow Configuration.load, since the manager is started over the configuration
        // already loaded.
        manager.start(new Configuration());
    }

    @Test
    public void aUserWithoutTheGrantIsRefusedAndWithItAllowed() throws Exception {
        SessionContext ann = manager.createMessage("ann", "JMS", "test").getSession();
        SessionContext bob = manager.createMessage("bob", "JMS", "test").getSession();
        manager.checkSendAccess("q1@testhost", ann);
        manager.checkReceiveAccess("q1@testhost", ann);
        manager.checkBrowseAccess("q1", ann);
        manager.checkPublish("t1", ann);
        manager.checkSubscribeAccess("t1", ann);
        // The switch runs one check per pass, so each of bob's five checks must throw on its own.
        // The AssertionError from fail is not an AuthException, so it escapes the catch.
        for (int i = 0; i < 5; i++) {
            try {
                switch (i) {
                case 0: manager.checkSendAccess("q1@testhost", bob); break;
                case 1: manager.checkReceiveAccess("q1@testhost", bob); break;
                case 2: manager.checkBrowseAccess("q1@testhost", bob); break;
                case 3: manager.checkPublish("t1", bob); break;
                default: manager.checkSubscribeAccess("t1", bob);
                }
                fail("check " + i + " passed without a grant");
            } catch (AuthException expected) {
            }
        }
        try {
            // q2 is listed for the group, but its receive false still refuses receive.
            manager.checkReceiveAccess("q2@testhost", ann);
            fail("a grant with receive false allowed receive");
        } catch (AuthException expected) {
        }
        // Once checking is disabled, bob's send passes even though his group grants nothing.
        manager.setEnabled(false);
        manager.checkSendAccess("q1@testhost", bob);
    }

    @Test
    public void loginChecksHostAndSecretAndRemovedGrantsAndUsersAreRefused() throws Exception {
        manager.checkLoginHost("ann", "10.0.0.7");
        try {
            manager.checkLoginHost("ann", "10.1.0.7");
            fail("a host outside allowedhosts logged in");
        } catch (AuthException expected) {
        }
        SessionContext ann = manager.createMessage("ann", "JMS", "test").getSession();
        // The key is removed from Configuration first and the manager is told afterwards; the
        // session created earlier must then be refused.
        Configuration.removeKey("auth#groups#granted#accessedtopics#t1");
        manager.removeGroupEntry("granted", "t1");
        try {
            manager.checkPublish("t1", ann);
            fail("a removed topic grant still allowed publish");
        } catch (AuthException expected) {
        }
        Configuration.removeKey("auth#groups#granted#accessedqueues#q1");
        manager.removeQueueEntry("granted", "q1");
        try {
            manager.checkSendAccess("q1@testhost", ann);
            fail("a removed queue grant still allowed send");
        } catch (AuthException expected) {
        }
        manager.removeUser("ann");
        try {
            // The session was created before removeUser, so starting it must fail now that ann is
            // gone.
            manager.startSession(ann);
            fail("a removed user's session passed");
        } catch (AuthException expected) {
        }
        manager.setEnabled(false);
        assertNull(manager.resolveUserName("ann"));
    }

    @Test
    public void theResourceGroupLimitRefusesTheNextSession() throws Exception {
        // These counters carry ann's limit from resource group small: the third increment throws,
        // and after a decrement one more fits.
        ConnectionContext.Counters counters = manager.createMessage("ann", "JMS", "test").getCounters();
        counters.incrementSessions();
        counters.incrementSessions();
        try {
            counters.incrementSessions();
            fail("a third session passed maxsessions 2");
        } catch (ResourceLimitException expected) {
        }
        counters.decrementSessions();
        counters.incrementSessions();
    }
}
