/*
 * A topic destination that extends the queue form with a topic name; the inherited queue name is
 * optional and is written before the topic name.
 */
package com.evvodex.jms;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.jms.Topic;

public class TopicDestination extends QueueDestination implements Topic {

    String topicName;

    public TopicDestination(String topicName) {
        super(null);
        this.topicName = topicName;
    }

    public TopicDestination(String queueName, String topicName) {
        super(queueName);
        this.topicName = topicName;
    }

    protected TopicDestination() { // for deserializer only
    }

    public int getType() {
        return DestinationCodec.TYPE_TOPIC;
    }

    /**
     * A flag byte of 0 or 1 says whether a queue name follows, then the topic name comes; e.g.
     * ("q","t") writes 1, "q", "t", while a topic alone writes 0, "t".
     */
    public void write(DataOutputStream stream) throws IOException {
        if (queueName == null) {
            stream.writeByte(0);
        } else {
            stream.writeByte(1);
            stream.writeUTF(queueName);
        }
        stream.writeUTF(topicName);
    }

    public void read(DataInput stream) throws IOException {
        // Any flag other than 1 skips the queue name, leaving it as built, which is null for the
        // deserializer constructor.
        if (stream.readByte() == 1) {
            queueName = stream.readUTF();
        }
        topicName = stream.readUTF();
    }

    public String getTopicName() throws JMSException {
        return topicName;
    }

    public String toString() {
        return topicName;
    }

}
