/*
 * Keeps an ObjectMessage body as Java-serialized bytes. setObject serializes at once and getObject
 * deserializes on every call, so changes made to the original object after setObject are not seen.
 * On the wire the bytes follow an int length, with -1 standing for no object.
 */
package message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;

/**
 * The object is kept serialized, so each getObject returns a copy.
 */
public class ObjectMessageImpl extends JmsMessage implements ObjectMessage {
    /**
     * Serialized form of the body object, or null when no object is set.
     */
    byte[] data;

    protected int getMessageType() {
        return TYPE_OBJECT;
    }

    public void setObject(Serializable object) throws JMSException {
        checkBodyWritable();
        if (object == null) {
            data = null;
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(object);
            out.close();
            data = bytes.toByteArray();
        } catch (IOException e) {
            // Serialization failures, such as a NotSerializableException from a field that cannot
            // be serialized, are reported as MessageFormatException carrying the cause's toString.
            throw new MessageFormatException(e.toString());
        }
    }

    public Serializable getObject() throws JMSException {
        if (data == null) {
            return null;
        }
        try {
            return (Serializable) new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
        } catch (Exception e) {
            throw new MessageFormatException(e.toString());
        }
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        data = null;
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    protected void readBody(DataInput in) throws IOException {
        int length = in.readInt();
        // A negative length, as written for a null object, reads nothing and leaves data
        // unchanged.
        if (length >= 0) {
            data = readBytes(in, length);
        }
    }
}
