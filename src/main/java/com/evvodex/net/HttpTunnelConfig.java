/*
 * Holds one process-wide HTTP proxy setting and opens tunnels through it with the CONNECT method.
 * getInstance builds it lazily, optionally from a properties file named by a system property. load
 * and loadFile replace the settings later, always starting from reset. isEnabled and shouldProxy
 * let callers decide whether to tunnel a given host, and establishTunnel then writes the CONNECT
 * request on the caller's streams and checks the proxy's status code.
 */
package com.evvodex.net;

import java.util.Base64;
import app.core.TopicMatcher;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * HTTP tunneling configuration.
 */
public class HttpTunnelConfig implements Serializable {
    public static final String HTTP_TUNNEL_FILE_PROPERTY = "httptunnelfile";
    public static final String DEBUG_PROPERTY = "debug_httptunnel";
    public static final String PROXY_HOST_PROPERTY = "proxyhost";
    public static final String PROXY_PORT_PROPERTY = "proxyport";
    public static final String PROXY_USERNAME_PROPERTY = "proxyusername";
    public static final String PROXY_PASSWORD_PROPERTY = "proxypassword";
    public static final String BYPASS_PROXY_HOST_PROPERTY = "bypassproxyhost";

    private static HttpTunnelConfig instance = null;

    private HttpTunnelConfig() {
        try {
            // Field initializers at the bottom of the class run before this body, so the values
            // assigned here are not overwritten.
            String debugTunnel = System.getProperty("debug_httptunnel");
            // Only the exact lowercase string true turns debug output on.
            debugEnabled = (debugTunnel != null) && debugTunnel.equals("true");
            FileInputStream propertyFis = null;
            String proxyFile = System.getProperty("httptunnelfile");
            if (proxyFile != null) {
                propertyFis = new FileInputStream(proxyFile);

            }
            if (propertyFis == null) {
                // Without the file property the proxy stays unset and isEnabled returns false.
                return;
            }
            Properties properties = new Properties();
            try {
                properties.load(propertyFis);
            }
            finally {
                propertyFis.close();
            }

            proxyHost = properties.getProperty("proxyhost");
            // A missing or non-numeric port throws here, and the catch below only prints it. That
            // leaves the host set, the port at -1, and the username, password and bypass list
            // unset.
            proxyPort = Integer.parseInt(properties.getProperty("proxyport"));
            proxyUsername = properties.getProperty("proxyusername");
            proxyPassword = properties.getProperty("proxypassword");
            String bypassHost = properties.getProperty("bypassproxyhost");

            if (bypassHost == null) {
                bypassHosts = null;
            }
            else {
                // Entries are split on commas and trimmed, so "hostA, hostB" yields the patterns
                // hostA and hostB; StringTokenizer never returns empty tokens between commas.
                StringTokenizer tokenizer = new StringTokenizer(bypassHost, ",");
                String[] bypassHosts = new String[tokenizer.countTokens()];
                int i = 0;
                while (tokenizer.hasMoreTokens()) {
                    bypassHosts[i++] = tokenizer.nextToken().trim();
                }
                this.bypassHosts = bypassHosts;
            }
        }
        catch (Exception err) {
            // Any failure, including a missing file, is reported on standard error and keeps
            // whatever was assigned before it.
            System.err.println("httptunnel error: " + err);
        }
    }

    private void debugLog(String what) {
        if (debugEnabled) {
            System.out.println(what);
        }
    }

    public static HttpTunnelConfig getInstance() {
        if (instance == null) {
            instance = new HttpTunnelConfig();
        }
        return instance;
    }

    /**
    * Reset configuration, disable http tunneling.
    */
    public void reset() {
        proxyHost = null;
        proxyPort = -1;
        proxyUsername = null;
        proxyPassword = null;
        bypassHosts = null;
    }

    /*** Load config from java properties ***/
    public void load(Properties prop) {
        reset();
        // A null or empty Properties leaves tunneling disabled after the reset.
        if (prop == null || prop.size() <= 0) {
            return;
        }

        try {
            proxyHost = prop.getProperty("proxyhost");
            // If parsing fails here, only the host is set, so isEnabled stays false.
            proxyPort = Integer.parseInt(prop.getProperty("proxyport"));
            proxyUsername = prop.getProperty("proxyusername");
            proxyPassword = prop.getProperty("proxypassword");
            String bypassHost = prop.getProperty("bypassproxyhost");

            if (bypassHost == null) {
                bypassHosts = null;
            }
            else {
                StringTokenizer tokenizer = new StringTokenizer(bypassHost, ",");
                String[] bypassHosts = new String[tokenizer.countTokens()];
                int i = 0;
                while (tokenizer.hasMoreTokens()) {
                    bypassHosts[i++] = tokenizer.nextToken().trim();
                }
                this.bypassHosts = bypassHosts;
            }
        }
        catch (Exception err) {
            System.err.println("httptunnel error: " + err);
        }
    }

    public void loadFile(String propertyFile) throws IOException {
        FileInputStream propFis = new FileInputStream(propertyFile);
        if (propFis == null)
            throw new FileNotFoundException(propertyFile);
        Properties prop = new Properties();
        try {
            prop.load(propFis);
        }
        finally {
            propFis.close();
        }
        load(prop);
    }

    public boolean isEnabled() {
        // Both a host and a positive port are needed; for example, a port of 0 leaves tunneling
        // off.
        return (proxyHost != null && proxyPort > 0);
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public boolean shouldProxy(String serverHost) {
        if (bypassHosts == null)
            return true;

        TopicMatcher globMatcher = new TopicMatcher();

        for (int i = 0; i < bypassHosts.length; i++) {
            // Each bypass entry is tried as a TopicMatcher pattern against the host, and the first
            // match sends that host direct.
            if (globMatcher.matches(serverHost, bypassHosts[i])) {
                return false;
            }
        }
        return true;

    }

    public void establishTunnel(String serverHost, int serverPort, InputStream in, OutputStream out)
            throws IOException {
        StringBuffer sb = new StringBuffer("CONNECT ");
        sb.append(serverHost);
        sb.append(':');
        sb.append(serverPort);
        // For host h and port 443, the request line reads CONNECT h:443 HTTP/1.0.
        sb.append(" HTTP/1.0\r\n");
        sb.append("User-Agent: Acme Broker Client\r\n");
        if (proxyUsername != null) {
            // Basic authentication header: username:password, taken as bytes in the platform
            // default charset and then Base64-encoded.
            sb.append("Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString((proxyUsername + ":" + proxyPassword).getBytes()) + "\r\n");
        }
        sb.append("\r\n");

        out.write(sb.toString().getBytes());
        out.flush();

        int c;
        String response = new String();

        // The reply is read one byte at a time up to the blank line that ends the headers, so no
        // tunneled data after it is consumed; end of stream stops the read early.
        while ((c = in.read()) != -1) {
            response = response + String.valueOf((char) c);

            if (response.endsWith("\r\n\r\n")) {
                break;
            }
        }

        StringTokenizer tokenizer = new StringTokenizer(response);
        // The status code is the second whitespace-separated token. "HTTP/1.0 200 Connection
        // established" passes, while any other code, or a reply with fewer than two tokens, raises
        // an IOException carrying the whole reply.
        if (tokenizer.countTokens() < 2) {
            throw new IOException("tunneling failures! proxy's response is :\n" + response);
        }
        tokenizer.nextToken();
        String code = tokenizer.nextToken();

        if (!code.equals("200")) {
            throw new IOException("tunneling failures! proxy's response is :\n" + response);
        }
    }


    private boolean debugEnabled = false;
    private String proxyHost = null;
    private int proxyPort = -1;
    private String proxyUsername = null;
    private String proxyPassword = null;
    private String[] bypassHosts = null;

}
