/*
 * Tests that each message kind survives a round trip through writeTo and readFrom with its
 * headers, properties, routing fields and body intact, and that property getters refuse the type
 * conversions JMS forbids. copy serializes a message into a byte array, reads a leading int to
 * pick the class through JmsMessage.create, then lets readFrom fill that instance. The first test
 * sets the same headers on every kind and checks them after the trip, then checks each body
 * separately. The second test checks allowed and forbidden property reads on a base message.
 */
package message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.TopicDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.jms.BytesMessage;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import org.junit.Test;

public class JmsMessageTest {

    /**
     * Implies the stream layout: writeTo must put a type code int first, because that int is read
     * here before create and is not passed on to readFrom.
     */
    static JmsMessage copy(JmsMessage m) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        m.writeTo(out);
        out.flush();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        JmsMessage r = JmsMessage.create(in.readInt());
        r.readFrom(in);
        // A -1 shows readFrom consumed every byte writeTo produced; a trailing byte left unread
        // fails the test.
        assertEquals(-1, in.read());
        return r;
    }

    @Test
    public void everyTypeSurvivesWriteToAndReadFrom() throws Exception {
        TextMessageImpl text = new TextMessageImpl();
        text.setText("h\u00e9llo");
        ObjectMessageImpl object = new ObjectMessageImpl();
        object.setObject(new java.util.ArrayList(java.util.Arrays.asList("a", "b")));
        BytesMessage2 bytes = new BytesMessage2();
        bytes.writeInt(42);
        bytes.writeUTF("x");
        MapMessageImpl map = new MapMessageImpl();
        map.setLong("l", 5L);
        map.setBytes("b", new byte[] { 1, 2 });
        StreamMessageImpl stream = new StreamMessageImpl();
        stream.writeChar('c');
        stream.writeString("s");
        // The plain JmsMessage is included so the base class's own fields are covered without any
        // body.
        JmsMessage[] all = { new JmsMessage(), text, object, bytes, map, stream };

        for (int i = 0; i < all.length; i++) {
            JmsMessage m = all[i];
            m.setJMSMessageID("id" + i);
            m.setJMSDestination(new QueueDestination("q@host"));
            m.setJMSReplyTo(new TopicDestination("t"));
            m.setJMSPriority(7);
            m.setJMSExpiration(1234L);
            m.setJMSCorrelationID("corr");
            m.setStringProperty("s", "v");
            m.setDoubleProperty("d", 1.5);
            m.setTargetName("B");
            m.markVisited("A");

            JmsMessage r = copy(m);
            assertEquals(m.getClass(), r.getClass());
            assertEquals("id" + i, r.getJMSMessageID());
            // The destination set as QueueDestination("q@host") is checked through getSessionKey,
            // which must give back the same "q@host" string.
            assertEquals("q@host", r.getSessionKey());
            assertEquals("t", ((TopicDestination) r.getJMSReplyTo()).getTopicName());
            assertEquals(7, r.getJMSPriority());
            assertEquals(1234L, r.getJMSExpiration());
            assertEquals("corr", r.getJMSCorrelationID());
            assertEquals("v", r.getStringProperty("s"));
            assertEquals(1.5, r.getDoubleProperty("d"), 0);
            assertEquals("B", r.getTargetName());
            assertTrue(r.hasVisited("A"));
        }
        // Each body check makes a fresh round trip of a message that already carries the headers
        // set in the loop.
        assertEquals("h\u00e9llo", ((TextMessage) copy(text)).getText());
        assertEquals(java.util.Arrays.asList("a", "b"), ((ObjectMessage) copy(object)).getObject());
        BytesMessage b = (BytesMessage) copy(bytes);
        assertEquals(42, b.readInt());
        assertEquals("x", b.readUTF());
        MapMessage mm = (MapMessage) copy(map);
        // The long 5 stored under "l" must come back through getString as "5", a conversion
        // MapMessage allows.
        assertEquals("5", mm.getString("l"));
        assertArrayEquals(new byte[] { 1, 2 }, mm.getBytes("b"));
        StreamMessage sm = (StreamMessage) copy(stream);
        // The char 'c' written to the stream must be readable as the string "c".
        assertEquals("c", sm.readString());
        assertEquals("s", sm.readString());
    }

    @Test
    public void forbiddenConversionsThrowMessageFormatException() throws Exception {
        JmsMessage m = new JmsMessage();
        m.setBooleanProperty("b", true);
        m.setLongProperty("l", 3L);
        m.setFloatProperty("f", 2f);
        // Allowed reads: long as long, float 2 widened to double 2.0, and boolean true read as the
        // string "true".
        assertEquals(3L, m.getLongProperty("l"));
        assertEquals(2.0, m.getDoubleProperty("f"), 0);
        assertEquals("true", m.getStringProperty("b"));
        // Each pair is property name and target type: boolean to int, long to int (narrowing),
        // float to long and long to boolean must all throw MessageFormatException.
        String[][] forbidden = { { "b", "int" }, { "l", "int" }, { "f", "long" }, { "l", "boolean" } };
        for (int i = 0; i < forbidden.length; i++) {
            try {
                if (forbidden[i][1].equals("int")) {
                    m.getIntProperty(forbidden[i][0]);
                } else if (forbidden[i][1].equals("long")) {
                    m.getLongProperty(forbidden[i][0]);
                } else {
                    m.getBooleanProperty(forbidden[i][0]);
                }
                // Reached only when the getter returned instead of throwing.
                fail(forbidden[i][0] + " read as " + forbidden[i][1]);
            } catch (MessageFormatException expected) {
            }
        }
        // A plain Object is none of the types a JMS property may hold, so setObjectProperty must
        // refuse it.
        try {
            m.setObjectProperty("o", new Object());
            fail("object property accepted");
        } catch (MessageFormatException expected) {
        }
    }
}
