/*
 * Serializable value object pairing a connection id with one-byte client type and action codes;
 * the constructor sets all three, and each can be replaced through its setter.
 */
package com.evvodex.advisory.protocol;

import java.io.Serializable;

public class AdvisoryHeader implements Serializable {
    private String connectionId;
    private byte clientType;
    private byte action;


    /**
     * Takes every field at once, so a header never starts out with default values.
     */
    public AdvisoryHeader(String connectionId, byte clientType,byte action) {
        this.connectionId = connectionId;
        this.clientType = clientType;
        this.action=action;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public byte getClientType() {
        return clientType;
    }

    public void setClientType(byte clientType) {
        this.clientType = clientType;
    }

    public byte getAction() {
        return action;
    }

    public void setAction(byte action) {
        this.action = action;
    }
}
