/*
 * Gives LicenseManager licence texts built in memory and expects each to be rejected with a
 * LicenseException.
 */
package app.core;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LicenseManagerTest {

    /**
     * Passes only if the constructor throws LicenseException; a normal return fails the test, and
     * any other exception propagates.
     */
    private static void assertRefused(String licence) {
        try {
            new LicenseManager(new ByteArrayInputStream(licence.getBytes()));
            fail("licence accepted");
        } catch (LicenseException expected) {
        }
    }

    /**
     * Builds key=value lines for the current host id, varying only the expiry and the product
     * check.
     */
    private static String licence(String expires, String productCheck) {
        return "HA-Supported=false\nGenerated=2020-01-01\nExpires=" + expires + "\nHost=" + LicenseUtil.getHostId()
                + "\nCustomerName=test\nMax-Connection=10\nMax-Routing-Connection=1\nProductCheck=" + productCheck + "\n";
    }

    @Test
    public void aWrongProductCheckIsRefused() {
        assertRefused(licence("2999-01-01", "0000"));
    }

    @Test
    public void anExpiredLicenceIsRefused() {
        assertRefused(licence("2021-01-01", "0000"));
    }
}
