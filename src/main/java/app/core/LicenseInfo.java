package app.core;

import I18N.I18NTools;

import java.text.ParseException;
import java.util.Properties;
import java.util.Vector;

/**
 *  This class stores all of the information in a license key file.
 *
 *
 */
public class LicenseInfo implements ConnectionInfo {

    String haSupported;
    String generated;
    String customerName;
    String host;
    String expires;
    String productCheck;
    String maxConnection;
    String maxRoutingConnection;
    boolean valid = false;

    Vector features = new Vector();

    /**
     *
     * @param props
     * @param currentTime
     * @throws LicenseException
     */
    protected LicenseInfo(Properties props, long currentTime) throws LicenseException {

        haSupported = props.getProperty("HA-Supported");
        generated = props.getProperty("Generated");
        expires = props.getProperty("Expires");
        host = props.getProperty("Host");
        customerName = props.getProperty("CustomerName");
        maxConnection = props.getProperty("Max-Connection");
        maxRoutingConnection = props.getProperty("Max-Routing-Connection");
        productCheck = props.getProperty("ProductCheck");
        // Replaces the Vector created at the field declaration.
        features = LicenseUtil.getFeatures();
     
        checkDates(currentTime);
        checkHost();
        checkProduct();
    }

    /**
     *
     * @return expiration time of the license?
     */
    public String getExpires() {

        return expires;
    }

    public boolean isHaSupported() {

        // A missing entry or any text other than "true" (in any case) gives false.
        return Boolean.valueOf(haSupported).booleanValue();
    }

    /**
     * gets the maximum number of clients allowed to connect to the broker server
     *
     * @return
     *
     */
    public int getMaxConnections() {
        // "notlimited" gives -1, which is also the floor. Unparsable text gives 0. For example
        // "250" gives 250, "-5" gives -1 and "abc" gives 0.
        if (maxConnection.equals("notlimited")) return -1;

        int ret = 0;
        try {
            ret = Integer.parseInt(maxConnection);
        } catch (NumberFormatException e) {
            ret = 0;
        }
        if (ret < -1) ret = -1;

        return ret;
    }

    /**
     * returns the maximum number of connections allowed between broker nodes
     *
     * @return integer - the maximum number of connections allowed between
     *  broker nodes
     *
     */
    public int getMaxRoutingConnection() {
        // Same mapping as getMaxConnections: "notlimited" or anything below -1 gives -1, and
        // unparsable text gives 0.
        if (maxRoutingConnection.equals("notlimited")) return -1;

        int ret = 0;
        try {
            ret = Integer.parseInt(maxRoutingConnection);
        } catch (NumberFormatException e) {
            ret = 0;
        }
        if (ret < -1) ret = -1;

        return ret;
    }

    /**
     * returns the status of the license key
     *
     * @return Boolean - true if the license key is valid
     *
     */
    public boolean isEnabled() {

        return valid;
    }

    /**
     * "never" skips every date check and leaves valid as it was. Otherwise Expires and Generated
     * must both parse with DATE_FORMAT, and currentTime must lie between them, inclusive. A time
     * before Generated gets the same message as an expired license.
     */
    public void checkDates(long currentTime) throws LicenseException {
        if (expires.equals("never")) return;

        long end = 0;
        try {
            end = ConnectionInfo.DATE_FORMAT.parse(expires).getTime();
        } catch (ParseException e) {
            throw new LicenseException(I18NTools
                .getString("com.evvodex", "I18N.178"));
        }

        if (currentTime > end) {
            throw new LicenseException(I18NTools
                    .getString("com.evvodex", "I18N.179"));
        } else {
            try {
                end = ConnectionInfo.DATE_FORMAT.parse(generated).getTime();
            } catch (ParseException e) {
                throw new LicenseException(I18NTools
                .getString("com.evvodex", "I18N.178"));
            }
            if (currentTime < end) {
                throw new LicenseException(I18NTools
                    .getString("com.evvodex", "I18N.179"));
            }
        }
        this.valid = true;
    }

    /**
     * Checks to see that the host name stored in the license file
     *
     * @throws LicenseException
     */
    public void checkHost() throws LicenseException {

        // Host must be present and equal what LicenseUtil.matchHost returns for it and the feature
        // list.
        if (host != null && (host == null || host.equals(LicenseUtil.matchHost(host, features)))) {
            this.valid = true;
        } else {
            throw new LicenseException(I18NTools
            .getString("com.evvodex", "I18N.1791"));
        }
    }

    /**
     * This validates the productCheck stored in the license
     *
     * @throws LicenseException
     */
    public void checkProduct() throws LicenseException {

        // The stored ProductCheck must equal the value LicenseUtil computes from these seven
        // fields, passed in this order.
        String answer = LicenseUtil.computeProductCheck(maxRoutingConnection, customerName, haSupported, generated, maxConnection, host, expires);

        if (!productCheck.equals(answer)) {
            throw new LicenseException(I18NTools.getString("com.evvodex", "I18N.1791"));
        }
    }

}
