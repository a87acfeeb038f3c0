package com.evvodex.jms;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import javax.jms.ConnectionMetaData;

import app.core.MessageConverter;

/**
 * The server's answer to MetaDataRequest. The provider version is the protocol version the
 * client sends in its handshake.
 */
public class MetaData implements ConnectionMetaData, Serializable {

    public String getJMSVersion() {
        return "1.1";
    }

    public int getJMSMajorVersion() {
        return 1;
    }

    public int getJMSMinorVersion() {
        return 1;
    }

    public String getJMSProviderName() {
        return MessageConverter.VENDOR_NAME;
    }

    public String getProviderVersion() {
        return "2.0";
    }

    public int getProviderMajorVersion() {
        return 2;
    }

    public int getProviderMinorVersion() {
        return 0;
    }

    /**
     * The JMSX properties the provider sets: the sender's user and the delivery count.
     */
    public Enumeration getJMSXPropertyNames() {
        Vector names = new Vector();
        names.add("JMSXUserID");
        names.add("JMSXDeliveryCount");
        return names.elements();
    }
}
