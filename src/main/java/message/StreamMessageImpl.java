/*
 * Keeps a stream message body as a list of values: writes append to the list, and reads walk it
 * with an index, converting each entry through the inherited toX helpers. reset, which
 * makeReadOnly also calls, marks the body read-only and rewinds the index, so the usual order is
 * write, reset, then read. A byte array entry can be read in pieces, with bytesOffset tracking
 * progress inside it. On the wire the body is a count followed by one writeValue encoding per
 * entry.
 */
package message;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.StreamMessage;

/**
 * A list of typed values. A read that fails to convert leaves the position where it was.
 */
public class StreamMessageImpl extends JmsMessage implements StreamMessage {
    /**
     * Entries in write order; the byte arrays held here are copies made when they were written.
     */
    ArrayList values = new ArrayList();
    /**
     * Index of the next entry to read; once it equals values.size(), current throws
     * MessageEOFException.
     */
    int position;
    /**
     * -1 when no byte array read is in progress; otherwise, how many bytes of the entry at
     * position have been handed out.
     */
    int bytesOffset = -1;

    protected int getMessageType() {
        return TYPE_STREAM;
    }

    public void reset() throws JMSException {
        bodyReadOnly = true;
        position = 0;
        bytesOffset = -1;
    }

    public void makeReadOnly() throws JMSException {
        reset();
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        values.clear();
        position = 0;
        bytesOffset = -1;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeInt(values.size());
        for (int i = 0; i < values.size(); i++) {
            writeValue(out, values.get(i));
        }
    }

    protected void readBody(DataInput in) throws IOException {
        // A zero or negative count adds no entries; either way the body is then marked read-only
        // for the read methods.
        for (int i = in.readInt(); i > 0; i--) {
            values.add(readValue(in));
        }
        bodyReadOnly = true;
    }

    Object current() throws JMSException {
        checkBodyReadable();
        if (position >= values.size()) {
            throw new MessageEOFException("End of message body");
        }
        return values.get(position);
    }

    public boolean readBoolean() throws JMSException {
        boolean value = toBoolean(current());
        position++;
        return value;
    }

    public byte readByte() throws JMSException {
        byte value = toByte(current());
        position++;
        return value;
    }

    public short readShort() throws JMSException {
        short value = toShort(current());
        position++;
        return value;
    }

    public char readChar() throws JMSException {
        char value = toChar(current());
        position++;
        return value;
    }

    public int readInt() throws JMSException {
        int value = toInt(current());
        position++;
        return value;
    }

    public long readLong() throws JMSException {
        long value = toLong(current());
        position++;
        return value;
    }

    public float readFloat() throws JMSException {
        float value = toFloat(current());
        position++;
        return value;
    }

    public double readDouble() throws JMSException {
        double value = toDouble(current());
        position++;
        return value;
    }

    public String readString() throws JMSException {
        String value = JmsMessage.toString(current());
        position++;
        return value;
    }

    /**
     * Reads a byte[] field in pieces; the call after the last piece returns -1 and moves on, as
     * does a null field.
     */
    public int readBytes(byte[] value) throws JMSException {
        Object field = current();
        if (field == null) {
            position++;
            return -1;
        }
        if (!(field instanceof byte[])) {
            throw cannotConvert(field, "byte[]");
        }
        byte[] bytes = (byte[]) field;
        if (bytesOffset == bytes.length) {
            bytesOffset = -1;
            position++;
            return -1;
        }
        if (bytesOffset < 0) {
            bytesOffset = 0;
        }
        // Copies as much as fits: a 5-byte entry read with a 2-byte buffer returns 2, 2, 1, then
        // -1 on the fourth call, which also resets bytesOffset and advances position. A
        // zero-length entry returns 0 once and then -1.
        int n = Math.min(value.length, bytes.length - bytesOffset);
        System.arraycopy(bytes, bytesOffset, value, 0, n);
        bytesOffset += n;
        return n;
    }

    public Object readObject() throws JMSException {
        Object value = current();
        position++;
        // byte[] entries are returned as clones so the caller cannot alter the stored entry; other
        // values are returned as stored.
        return value instanceof byte[] ? ((byte[]) value).clone() : value;
    }

    void add(Object value) throws JMSException {
        checkBodyWritable();
        values.add(value);
    }

    public void writeBoolean(boolean value) throws JMSException {
        add(Boolean.valueOf(value));
    }

    public void writeByte(byte value) throws JMSException {
        add(new Byte(value));
    }

    public void writeShort(short value) throws JMSException {
        add(new Short(value));
    }

    public void writeChar(char value) throws JMSException {
        add(new Character(value));
    }

    public void writeInt(int value) throws JMSException {
        add(new Integer(value));
    }

    public void writeLong(long value) throws JMSException {
        add(new Long(value));
    }

    public void writeFloat(float value) throws JMSException {
        add(new Float(value));
    }

    public void writeDouble(double value) throws JMSException {
        add(new Double(value));
    }

    public void writeString(String value) throws JMSException {
        add(value);
    }

    public void writeBytes(byte[] value) throws JMSException {
        // A null array fails here on value.length with a NullPointerException before anything is
        // added.
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        // Stores a copy of exactly length bytes from offset; bounds outside the array make
        // System.arraycopy throw before add runs, so nothing is appended.
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        add(copy);
    }

    public void writeObject(Object value) throws JMSException {
        // Only null or values accepted by isValueType are appended, and a byte[] is cloned just as
        // writeBytes copies it.
        if (value != null && !isValueType(value)) {
            throw new MessageFormatException("Invalid object type: " + value.getClass().getName());
        }
        add(value instanceof byte[] ? ((byte[]) value).clone() : value);
    }
}
