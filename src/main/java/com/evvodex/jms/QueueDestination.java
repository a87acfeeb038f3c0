/*
 * A queue destination identified only by its name, which is also its string form and, as one
 * modified-UTF string after DestinationCodec's type byte, its whole wire encoding.
 */
package com.evvodex.jms;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.Queue;

public class QueueDestination implements Queue, Serializable, SerializableDestination {

    String queueName;

    public QueueDestination(String queueName) {
        this.queueName = queueName;
    }

    /**
     * The name stays null until read() fills it; write() on such an object throws, since writeUTF
     * cannot encode null.
     */
    protected QueueDestination() { // for deserializer only
        queueName = null;
    }

    public int getType() {
        return DestinationCodec.TYPE_QUEUE;
    }

    public void write(DataOutputStream stream) throws IOException {
        stream.writeUTF(queueName);
    }

    public void read(DataInput stream) throws IOException {
        queueName = stream.readUTF();
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() throws JMSException {
        return queueName;
    }

    public String toString() {
        return queueName;
    }

}
