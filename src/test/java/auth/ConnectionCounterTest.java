/*
 * Checks that credentials built by a separate ConnectionCounter from the server's key authenticate
 * only with the matching password and only against the same key. A second createKey call gives a
 * key that the credentials built from the first one fail against.
 */
package auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.Serializable;
import org.junit.Test;

public class ConnectionCounterTest {

    @Test
    public void theRightPasswordVerifiesAndAWrongOneDoesNot() throws Exception {
        ConnectionCounter server = new ConnectionCounter();
        Serializable key = server.createKey("secret");
        assertTrue(server.authenticate(key, new ConnectionCounter().createCredentials(key, "secret"), "secret"));
        assertFalse(server.authenticate(key, new ConnectionCounter().createCredentials(key, "wrong"), "secret"));
        assertFalse(server.authenticate(server.createKey("secret"),
                new ConnectionCounter().createCredentials(key, "secret"), "secret"));
    }
}
