/*
 * Checks the static Configuration, whose '#'-separated keys name nested XML elements. A missing
 * key yields the default given, and values added with setValue can be read back at once. Reloading
 * the same file still shows keys set with setValue and no longer shows keys removed with
 * removeKey, so both changes are written to the file.
 */
package com.evvodex.admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evvodex.ServicesFixture;
import java.io.File;
import org.junit.Test;

public class ConfigurationTest {

    @Test
    public void setGetChildrenAndRemoveRoundTripThroughTheFile() throws Exception {
        File file = ServicesFixture.tempFile(
                "<config><server><default><port>1111</port></default></server></config>");
        Configuration.load(file.getPath());
        assertEquals(1111, Configuration.getInt("server#default#port", -1));
        assertEquals(7, Configuration.getInt("server#default#missing", 7));

        Configuration.setValue("auth#users#bob#password", "secret");
        Configuration.setValue("auth#users#ann#password", "pw");
        Configuration.setValue("jndi#staticqueue", "a, b,c");
        assertEquals("secret", Configuration.getString("auth#users#bob#password", null));
        // Children come back in the order they were added: bob, then ann.
        assertArrayEquals(new String[] {"bob", "ann"}, Configuration.getStringArray("auth#users"));
        // "a, b,c" is split on the comma and each part trimmed, giving a, b and c.
        assertArrayEquals(new String[] {"a", "b", "c"}, Configuration.getStrings("jndi#staticqueue", null, ","));

        // Reloading the file shows that setValue wrote ann's password to it.
        Configuration.load(file.getPath());
        assertEquals("pw", Configuration.getString("auth#users#ann#password", null));
        Configuration.removeKey("auth#users#ann");
        assertNull(Configuration.getString("auth#users#ann#password", null));
        assertFalse(Configuration.exists("auth#users#ann"));
        assertTrue(Configuration.exists("auth#users#bob"));

        // After this reload only bob is left, so removeKey also wrote to the file.
        Configuration.load(file.getPath());
        assertArrayEquals(new String[] {"bob"}, Configuration.getStringArray("auth#users"));
    }
}
