package app.core;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Host identification and the product check of a licence.
 */
public class LicenseUtil {

    /**
     * The identifiers of this host a licence may name: its host name and the hardware addresses
     * of its network interfaces, in hex.
     */
    public static Vector getFeatures() {
        Vector features = new Vector();
        try {
            features.add(InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
        }
        try {
            for (Enumeration e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
                byte[] mac = ((NetworkInterface) e.nextElement()).getHardwareAddress();
                if (mac != null && mac.length > 0 && !features.contains(HexUtil.toHex(mac))) {
                    features.add(HexUtil.toHex(mac));
                }
            }
        } catch (Exception e) {
        }
        return features;
    }

    /**
     * @return host when it is one of the features (ignoring case), otherwise null
     */
    public static String matchHost(String host, Vector features) {
        for (int i = 0; i < features.size(); i++) {
            if (host.equalsIgnoreCase((String) features.get(i))) {
                return host;
            }
        }
        return null;
    }

    /**
     * The identifier to name in a licence for this host.
     */
    public static String getHostId() {
        Vector features = getFeatures();
        return features.isEmpty() ? "" : (String) features.get(0);
    }

    /**
     * A digest of the licence fields; a licence holds only when its ProductCheck equals it.
     */
    public static String computeProductCheck(String maxRoutingConnection, String customerName, String haSupported,
            String generated, String maxConnection, String host, String expires) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            String[] fields = {maxRoutingConnection, customerName, haSupported, generated, maxConnection, host, expires};
            for (int i = 0; i < fields.length; i++) {
                digest.update(String.valueOf(fields[i]).getBytes("UTF-8"));
                digest.update((byte) '\n');
            }
            return HexUtil.toHex(digest.digest());
        } catch (Exception e) {
            return null;
        }
    }
}
