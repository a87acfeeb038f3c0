/*
 * Round-trips every message type in SerializerImpl.TYPES through MessageCodec. Each instance is
 * built by reflection and given a distinct value for every field, then all are encoded one after
 * another into one stream. They are decoded back in the same order and compared field by field
 * through a string form. A second test checks that decoding accepts a serialized JMSException but
 * refuses an exception class from a library with an IOException.
 */
package codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.evvodex.jms.MetaData;
import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.TopicDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Arrays;

import javax.jms.JMSException;

import dispatch.AckMessage;

import message.JmsMessage;
import message.TextMessageImpl;

import org.junit.Test;

import protocol.KeepAliveRequest;
import protocol.ReceiveRequest;
import protocol.RoutingEnvelope;

public class MessageCodecTest {

    /**
     * A distinct value for each field, so a field written or read out of place shows.
     */
    static Object sample(Class type, int n) throws Exception {
        // n is t * 100 + i, so field 2 of type 3 gets 302 as an int and 1302 as a long.
        if (type == int.class) return new Integer(n);
        if (type == long.class) return new Long(1000L + n);
        if (type == boolean.class) return Boolean.TRUE;
        if (type == String.class) return "s" + n;
        if (type == QueueDestination.class) return new QueueDestination("q" + n);
        if (type == TopicDestination.class) return new TopicDestination("t" + n);
        // Every MetaData sample is alike, and show compares it only by its provider version.
        if (type == MetaData.class) return new MetaData();
        if (type == Exception.class) return new JMSException("e" + n);
        // A byte array inside the array, compared through deepToString so its content counts and
        // not its identity.
        if (type == Object[].class) return new Object[] { new byte[] { (byte) n } };
        if (type == Serializable.class) return "ser" + n;
        // A field typed as JmsMessage or a subtype gets a TextMessageImpl, which show compares by
        // its text.
        if (JmsMessage.class.isAssignableFrom(type)) {
            TextMessageImpl m = new TextMessageImpl();
            m.setText("m" + n);
            return m;
        }
        // A field of a type with no case here fails the test, so any new field type needs a
        // sample.
        throw new AssertionError("no sample for " + type);
    }

    /**
     * Decoded values are new objects, so each is reduced to a string that can be compared with a
     * fresh sample.
     */
    static String show(Object v) throws Exception {
        if (v instanceof TextMessageImpl) return ((TextMessageImpl) v).getText();
        if (v instanceof Object[]) return Arrays.deepToString((Object[]) v);
        if (v instanceof Exception) return ((Exception) v).getMessage();
        if (v instanceof MetaData) return ((MetaData) v).getProviderVersion();
        return String.valueOf(v);
    }

    @Test
    public void everyTypeSurvivesTheCodecWithItsFields() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Starts at 1 and asserts getType equals t, so TYPES[t] must be the class whose type code
        // is t.
        for (int t = 1; t < SerializerImpl.TYPES.length; t++) {
            Constructor ctor = SerializerImpl.TYPES[t].getDeclaredConstructor(new Class[0]);
            // Needed when the no-argument constructor is not public.
            ctor.setAccessible(true);
            EncodedMessage m = (EncodedMessage) ctor.newInstance(new Object[0]);
            // The same fieldsOf order is used when filling and when checking, so index i names the
            // same field in both passes.
            Field[] fields = SerializerImpl.fieldsOf(m.getClass());
            for (int i = 0; i < fields.length; i++) {
                fields[i].set(m, sample(fields[i].getType(), t * 100 + i));
            }
            assertEquals(t, m.getType());
            MessageCodec.encode(out, m);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        for (int t = 1; t < SerializerImpl.TYPES.length; t++) {
            // Decoded in encoding order, each time with a new SerializerImpl.
            EncodedMessage m = MessageCodec.decode(in, new SerializerImpl());
            assertEquals(SerializerImpl.TYPES[t], m.getClass());
            Field[] fields = SerializerImpl.fieldsOf(m.getClass());
            for (int i = 0; i < fields.length; i++) {
                assertEquals(m.getClass().getName() + "." + fields[i].getName(),
                        show(sample(fields[i].getType(), t * 100 + i)), show(fields[i].get(m)));
            }
        }
        // Once every message is read, decode returns null at the end of the stream.
        assertNull(MessageCodec.decode(in, new SerializerImpl()));
        // the readers and the session pools test these codes
        assertEquals(15, new ReceiveRequest(1, 2, true, 0).getType());
        assertEquals(45, new RoutingEnvelope(1, 2, null, true).getType());
        assertEquals(63, new KeepAliveRequest().getType());
    }

    @Test
    public void aSerializedFieldOfAClassFromOutsideTheProgramIsRefused() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The same AckMessage is encoded twice into one buffer, first holding a JMSException and
        // then a JDOMException.
        AckMessage ack = new AckMessage();
        ack.setException(new JMSException("kept"));
        MessageCodec.encode(new DataOutputStream(bytes), ack);
        ack.setException(new org.jdom.JDOMException("refused"));
        MessageCodec.encode(new DataOutputStream(bytes), ack);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        // getError returns the exception that survived the first decode.
        assertEquals("kept", ((AckMessage) MessageCodec.decode(in, new SerializerImpl())).getError().getMessage());
        try {
            MessageCodec.decode(in, new SerializerImpl());
            fail("a class of a library was deserialized");
        } catch (IOException expected) {
        }
    }
}
