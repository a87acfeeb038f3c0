/*
 * Serializable record of a client type and action code plus a connection id and a count. The
 * constructor fills only the two codes, so connectionId stays null and count stays 0 until their
 * setters run.
 */
package com.evvodex.advisory.protocol;

import java.io.Serializable;

public class AdvisoryInfo implements Serializable {
    private String connectionId;
    private byte action;
    private byte clientType;
    private int count;

    public AdvisoryInfo(byte clientType, byte action) {
        this.clientType = clientType;
        this.action = action;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public void setConnectionId(String connectionId) {
        this.connectionId = connectionId;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Widens the stored byte to int with its sign, so a code of -1 comes back as -1, not 255.
     */
    public int getClientType() {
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

    @Override
    public String toString() {
        // For id "c1", count 3, type 1 and action 2 this yields connectionid:c1,count:3,client
        // type:1,action2.
        StringBuffer str=new StringBuffer();
        str.append("connectionid:").append(connectionId).append(",").append("count:").append(count).append(",")
                .append("client type:").append(clientType).append(",").append("action").append(action);

        return str.toString();
    }
}
