/*
 * Splits a byte stream into JMS BytesMessages of at most chunkSize bytes and publishes each one on
 * a topic. Writes fill the current message, and a full message is published lazily, when the next
 * byte arrives or flush is called. flush stamps each chunk with its byte count, a sequence number
 * starting at 0 and the JMS type, and adds the caller's extra properties to the first chunk only.
 * close publishes a final message flagged with the EOF property.
 */
package com.evvodex.extention.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

public class ChunkedMessageOutputStream extends OutputStream {
    /**
     * Property names the receiving side reads to order chunks, learn each chunk's size and detect
     * the end; QueueMessageInputStream reads the same constants.
     */
    public static String SEQNO_PROPERTY = "TIO_SEQNO";
    public static String SIZE_PROPERTY = "TIO_SIZE";
    public static String EOF_PROPERTY = "TIO_EOF";
    public static String FILE_JMS_TYPE = "EVVODEX_FILE";
    public static int DEFAULT_CHUNK_SIZE = 1024; //chunk is 1K
    private TopicSession session;
    private TopicPublisher publisher;
    /**
     * Optional extra properties, copied onto the sequence-0 message only.
     */
    Hashtable properties;
    BytesMessage message;
    int chunkSize = DEFAULT_CHUNK_SIZE;
    int bufferedBytes = 0;
    int sequence = 0;

    public ChunkedMessageOutputStream(TopicSession session, TopicPublisher publisher) {
        this.session = session;
        this.publisher = publisher;
    }

    public ChunkedMessageOutputStream(TopicSession session, TopicPublisher publisher, int chunkSize) {
        this.session = session;
        this.publisher = publisher;
        this.chunkSize = chunkSize;
    }

    public ChunkedMessageOutputStream(TopicSession session, TopicPublisher publisher, Hashtable messageProperties, int chunkSize) {
        this.session = session;
        this.publisher = publisher;
        this.properties = messageProperties;
        this.chunkSize = chunkSize;
    }

    public void setChunkSize(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    public int getChunkSize() {
        return this.chunkSize;
    }

    /**
     * Creates the next message lazily, so a flush with no writes since the last publish sends
     * nothing.
     */
    private void ensureMessage() throws JMSException {
        if (message == null) {
            message = session.createBytesMessage();
        }
    }

    public void write(int b) throws IOException {
        try {
            ensureMessage();
            // A chunk that is already full is published only now, just before the first byte that
            // would not fit.
            if (bufferedBytes >= chunkSize) {
                flush();
                ensureMessage();
            }
            message.writeByte((byte) b);
            bufferedBytes++;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public void write(byte[] buffer, int offset, int len) throws IOException {
        try {
            ensureMessage();
            //ensure chunkSize
            if (bufferedBytes >= chunkSize) {
                flush();
                ensureMessage();
            }
            //Simplest case first
            if (len + bufferedBytes <= chunkSize) {
                message.writeBytes(buffer, offset, len);
                bufferedBytes += len;
            } else {
                //Send away partial message 
                int firstPart = chunkSize - bufferedBytes;

                message.writeBytes(buffer, offset, firstPart);
                bufferedBytes = chunkSize;
                flush();
                ensureMessage();
                int remaining = len - firstPart;
                int start = offset + firstPart;

                // When the remainder is an exact multiple of chunkSize, the last full chunk is
                // published here and an empty message is left pending.
                while (remaining >= chunkSize) {
                    //Write full chunk
                    message.writeBytes(buffer, start, chunkSize);
                    bufferedBytes = chunkSize;
                    flush();
                    ensureMessage();
                    start += chunkSize;
                    remaining -= chunkSize;
                }
                if (remaining > 0) {
                    //Send the remaining to buffer
                    message.writeBytes(buffer, start, remaining);
                    bufferedBytes = remaining;
                }
            }
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public void flush() throws IOException {
        if (message == null) {

            return;
        }
        try {
            if (properties != null) {
                // Extra properties are readable only from the first chunk, because later sequence
                // numbers skip this step.
                if (sequence == 0) {
                    Iterator it = properties.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry entry = (Map.Entry) it.next();

                        message.setObjectProperty((String) entry.getKey(), entry.getValue());
                    }
                }
            }
            message.setJMSType(FILE_JMS_TYPE);
            message.setIntProperty(SIZE_PROPERTY, bufferedBytes);
            message.setIntProperty(SEQNO_PROPERTY, sequence);
            message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
            publisher.publish(message);

            // Clearing the message makes a second flush with no new writes a no-op; the sequence
            // advances only after a successful publish.
            message = null;
            sequence++;
            bufferedBytes = 0;
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
    }

    public void close() throws IOException {
        try {
            // ensureMessage guarantees a message to carry the EOF flag even when nothing is
            // buffered; in that case the final message has size 0.
            ensureMessage();
            message.setBooleanProperty(EOF_PROPERTY, true);
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
        flush();
    }
}
