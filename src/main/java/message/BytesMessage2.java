/*
 * Holds the body of a JMS bytes message as raw bytes, in one of two modes kept by the inherited
 * bodyReadOnly flag. In write mode the write methods append through writer to bytesOut and every
 * read is refused. reset, makeReadOnly or readBody freeze the bytes into body and open reader at
 * its start, after which only reads pass. clearBody drops both buffers and returns to write mode.
 * writeBody and readBody carry the body inside the JmsMessage encoding as an int length followed
 * by the bytes.
 */
package message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;

/**
 * Written while in write mode; reset (and a received or decoded message) switches to read mode.
 */
public class BytesMessage2 extends JmsMessage implements BytesMessage {
    /**
     * Collects the bytes written in write mode; writer wraps it, so the two are always replaced
     * together.
     */
    transient ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
    transient DataOutputStream writer = new DataOutputStream(bytesOut);
    /**
     * The frozen body in read mode, and the one body field that Java serialization keeps; null in
     * write mode until reset.
     */
    byte[] body;
    /**
     * Reads body from its start; it is created anew by each switch to read mode, so a second reset
     * rewinds it.
     */
    transient DataInputStream reader;

    protected int getMessageType() {
        return TYPE_BYTES;
    }

    /**
     * In read mode returns body itself; in write mode toByteArray returns a copy of what has been
     * written so far, so later writes do not change it.
     */
    byte[] bytes() {
        return bodyReadOnly ? body : bytesOut.toByteArray();
    }

    /**
     * Freezes the body: in write mode the written bytes become body; in read mode body is kept and
     * only reading restarts at byte 0.
     */
    public void reset() throws JMSException {
        body = bytes();
        bodyReadOnly = true;
        reader = new DataInputStream(new ByteArrayInputStream(body));
    }

    /**
     * Overrides the base, which only sets the flag, so a received message also gets body and
     * reader and can be read at once.
     */
    public void makeReadOnly() throws JMSException {
        reset();
    }

    public void clearBody() throws JMSException {
        // super resets bodyReadOnly to false; the new stream drops the old bytes, which would
        // otherwise precede the new writes.
        super.clearBody();
        bytesOut = new ByteArrayOutputStream();
        writer = new DataOutputStream(bytesOut);
        body = null;
        reader = null;
    }

    public long getBodyLength() throws JMSException {
        // Only read mode sets body, so the length is refused in write mode. It counts all bytes,
        // not just those still unread.
        checkBodyReadable();
        return body.length;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        // Works in either mode. Example: after writeInt(7) in write mode the output gets the
        // length 4 and then the bytes 00 00 00 07.
        byte[] bytes = bytes();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    protected void readBody(DataInput in) throws IOException {
        // The length goes through JmsMessage.readBytes, which grows its buffer only as bytes
        // arrive. The decoded message is left in read mode, ready to be read.
        body = readBytes(in, in.readInt());
        bodyReadOnly = true;
        reader = new DataInputStream(new ByteArrayInputStream(body));
    }

    JMSException readFailed(IOException e) {
        // Running out of bytes, such as readInt with two bytes left, becomes the
        // MessageEOFException that JMS readers expect; other failures become a plain JMSException.
        return (e instanceof EOFException) ? new MessageEOFException("End of message body") : new JMSException(e.toString());
    }

    JMSException writeFailed(IOException e) {
        return new JMSException(e.toString());
    }

    public boolean readBoolean() throws JMSException {
        // Every read checks the mode first, so a message still being written refuses reads until
        // reset or makeReadOnly.
        checkBodyReadable();
        try {
            return reader.readBoolean();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public byte readByte() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readByte();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public int readUnsignedByte() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readUnsignedByte();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public short readShort() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readShort();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public int readUnsignedShort() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readUnsignedShort();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public char readChar() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readChar();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public int readInt() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readInt();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public long readLong() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readLong();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public float readFloat() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readFloat();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public double readDouble() throws JMSException {
        checkBodyReadable();
        try {
            return reader.readDouble();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public String readUTF() throws JMSException {
        checkBodyReadable();
        try {
            // Expects the two-byte length prefix that writeUTF writes, so it reads only strings
            // written that way.
            return reader.readUTF();
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public int readBytes(byte[] value) throws JMSException {
        return readBytes(value, value.length);
    }

    /**
     * Returns -1 once the body is used up.
     */
    public int readBytes(byte[] value, int length) throws JMSException {
        checkBodyReadable();
        try {
            // InputStream.read may return fewer than length when less remains: with 3 bytes left
            // and length 10 it copies 3 and returns 3, and the next call returns -1.
            return reader.read(value, 0, length);
        } catch (IOException e) {
            throw readFailed(e);
        }
    }

    public void writeBoolean(boolean value) throws JMSException {
        // Every write checks the mode first, so a message frozen by reset or received in read mode
        // refuses writes until clearBody.
        checkBodyWritable();
        try {
            writer.writeBoolean(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeByte(byte value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeByte(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeShort(short value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeShort(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeChar(char value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeChar(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeInt(int value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeInt(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeLong(long value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeLong(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeFloat(float value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeFloat(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeDouble(double value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeDouble(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeUTF(String value) throws JMSException {
        checkBodyWritable();
        try {
            writer.writeUTF(value);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeBytes(byte[] value) throws JMSException {
        writeBytes(value, 0, value.length);
    }

    public void writeBytes(byte[] value, int offset, int length) throws JMSException {
        checkBodyWritable();
        try {
            // offset and length index into value; no length prefix is written, so a reader must
            // know how many bytes to take.
            writer.write(value, offset, length);
        } catch (IOException e) {
            throw writeFailed(e);
        }
    }

    public void writeObject(Object value) throws JMSException {
        // Dispatches on the wrapper's kind to the matching typed write; the bytes carry no type
        // tag, so a reader must call the same typed reads in the same order.
        if (value instanceof Boolean) {
            writeBoolean(((Boolean) value).booleanValue());
        } else if (value instanceof Byte) {
            writeByte(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            writeShort(((Short) value).shortValue());
        } else if (value instanceof Character) {
            writeChar(((Character) value).charValue());
        } else if (value instanceof Integer) {
            writeInt(((Integer) value).intValue());
        } else if (value instanceof Long) {
            writeLong(((Long) value).longValue());
        } else if (value instanceof Float) {
            writeFloat(((Float) value).floatValue());
        } else if (value instanceof Double) {
            writeDouble(((Double) value).doubleValue());
        } else if (value instanceof String) {
            writeUTF((String) value);
        } else if (value instanceof byte[]) {
            writeBytes((byte[]) value);
        } else if (value == null) {
            // null is a NullPointerException and any other class a MessageFormatException, so only
            // the JMS primitive wrappers, String and byte[] are written.
            throw new NullPointerException("Value is null");
        } else {
            throw new MessageFormatException("Invalid object type: " + value.getClass().getName());
        }
    }
}
