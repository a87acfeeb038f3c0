/*
 * Writes a destination as one type byte from getType() followed by the destination's own fields.
 * Reading picks a concrete class from that byte and lets it read the rest from the same stream, so
 * each class's write and read must consume the same fields in the same order.
 */
package com.evvodex.jms;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

public class DestinationCodec {

    public static final byte TYPE_QUEUE = 0;
    public static final byte TYPE_TOPIC = 1;
    public static final byte TYPE_TEMP_QUEUE = 2;
    public static final byte TYPE_TEMP_TOPIC = 3;

    public static final SerializableDestination readDestination(DataInput stream) throws IOException {
        SerializableDestination destination = null;
        switch (stream.readByte()) {
        case TYPE_QUEUE:
            destination = new QueueDestination();
            break;
        case TYPE_TOPIC:
            destination = new TopicDestination();
            break;
        case TYPE_TEMP_QUEUE:
            destination = new TemporaryTopicImpl();
            break;
        case TYPE_TEMP_TOPIC:
            destination = new TemporaryQueueImpl(null, null);
            break;
        }
        destination.read(stream);
        return destination;
    }

    public static final void writeDestination(SerializableDestination dest, DataOutputStream stream) throws IOException {
        // The type byte goes first because readDestination reads it before delegating to the
        // chosen class.
        stream.writeByte(dest.getType());
        dest.write(stream);
    }

}
