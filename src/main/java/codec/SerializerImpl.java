/*
 * Turns protocol messages into payload bytes and back by reflection. write looks up the type code
 * through CODES, then walks the cached field list of the class from fieldsOf and encodes each
 * value with writeValue. read takes the code, builds the class from TYPES with its no-argument
 * constructor, and fills the same list in the same order with readValue. Both ends must therefore
 * share the TYPES order and identical field sets: adding, removing or renaming a field, or moving
 * an entry in TYPES, changes the wire format. checkClass limits the classes that Java-serialized
 * values may resolve to.
 */
package codec;

import app.core.GrowableOutputStream;

import com.evvodex.jms.DestinationCodec;
import com.evvodex.jms.SerializableDestination;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import message.JmsMessage;

/**
 * The payload is the type code, then the fields of the message's class and of its bases, base
 * first, each class's fields in name order; transient and static fields are left out. int, long
 * and boolean are written as such; the other types carry a presence flag, then a String as UTF,
 * a JmsMessage with writeTo, a destination with DestinationCodec and anything else as a
 * length-prefixed Java serialization.
 */
public class SerializerImpl implements Serializer {
    /**
     * Indexed by type code. 15 (ReceiveRequest) and 45 (RoutingEnvelope) choose the session's
     * consumer and producer pools, 63 is the keep-alive.
     */
    static final Class[] TYPES = {
        null,
        /*  1 */ protocol.HandshakeRequest.class,
        /*  2 */ protocol.HandshakeResponse.class,
        /*  3 */ protocol.AuthKeyRequest.class,
        /*  4 */ protocol.AuthKeyResponse.class,
        /*  5 */ protocol.AuthRequest.class,
        /*  6 */ protocol.AuthResponse.class,
        /*  7 */ protocol.MetaDataRequest.class,
        /*  8 */ protocol.MetaDataResponse.class,
        /*  9 */ protocol.ClientIdRequest.class,
        /* 10 */ protocol.ClientIdResponse.class,
        /* 11 */ protocol.SetClientIdRequest.class,
        /* 12 */ protocol.SetClientIdResponse.class,
        /* 13 */ protocol.ConnectionStartRequest.class,
        /* 14 */ protocol.ConnectionStartResponse.class,
        /* 15 */ protocol.ReceiveRequest.class,
        /* 16 */ protocol.ReceiveResponse.class,
        /* 17 */ protocol.ConnectionStopRequest.class,
        /* 18 */ protocol.ConnectionStopResponse.class,
        /* 19 */ protocol.CreateSessionRequest.class,
        /* 20 */ protocol.CreateSessionResponse.class,
        /* 21 */ protocol.CloseSessionRequest.class,
        /* 22 */ protocol.CloseSessionResponse.class,
        /* 23 */ protocol.TemporaryDestinationRequest.class,
        /* 24 */ protocol.TemporaryDestinationResponse.class,
        /* 25 */ protocol.DeleteDestinationRequest.class,
        /* 26 */ protocol.DeleteDestinationResponse.class,
        /* 27 */ protocol.CreateConsumerRequest.class,
        /* 28 */ protocol.CreateConsumerResponse.class,
        /* 29 */ protocol.NameExchangeRequest.class,
        /* 30 */ protocol.NameExchangeResponse.class,
        /* 31 */ protocol.ServerRequest.class,
        /* 32 */ dispatch.AckMessage.class,
        /* 33 */ protocol.CreateSenderRequest.class,
        /* 34 */ protocol.CreateSenderResponse.class,
        /* 35 */ protocol.CreatePublisherRequest.class,
        /* 36 */ protocol.CreatePublisherResponse.class,
        /* 37 */ protocol.CloseProducerRequest.class,
        /* 38 */ protocol.CloseProducerResponse.class,
        /* 39 */ protocol.ExecuteRequest.class,
        /* 40 */ protocol.ExecuteResponse.class,
        /* 41 */ protocol.RollbackRequest.class,
        /* 42 */ protocol.RollbackResponse.class,
        /* 43 */ protocol.CreateReceiverRequest.class,
        /* 44 */ protocol.CreateReceiverResponse.class,
        /* 45 */ protocol.RoutingEnvelope.class,
        /* 46 */ protocol.SendMessageResponse.class,
        /* 47 */ protocol.ConsumeRequest.class,
        /* 48 */ protocol.ConsumeResponse.class,
        /* 49 */ protocol.DurableSubscribeRequest.class,
        /* 50 */ protocol.DurableSubscribeResponse.class,
        /* 51 */ protocol.UnsubscribeRequest.class,
        /* 52 */ protocol.UnsubscribeResponse.class,
        /* 53 */ protocol.CloseConsumerRequest.class,
        /* 54 */ protocol.ConsumerCloseResponse.class,
        /* 55 */ protocol.ConsumerStartRequest.class,
        /* 56 */ protocol.ConsumerStartResponse.class,
        /* 57 */ protocol.SetListenerRequest.class,
        /* 58 */ protocol.SetPrefetchResponse.class,
        /* 59 */ protocol.AckRequest.class,
        /* 60 */ protocol.SessionAckResponse.class,
        /* 61 */ protocol.SessionRecoverRequest.class,
        /* 62 */ protocol.SessionRecoverResponse.class,
        /* 63 */ protocol.KeepAliveRequest.class,
        /* 64 */ protocol.CreateBrowserRequest.class,
        /* 65 */ protocol.CreateBrowserResponse.class,
        /* 66 */ protocol.BrowseRequest.class,
        /* 67 */ protocol.BrowseResponse.class,
        /* 68 */ protocol.CloseBrowserRequest.class,
        /* 69 */ protocol.CloseBrowserResponse.class
    };
    /**
     * CODES maps each class of TYPES to its index. FIELDS caches the result of fieldsOf per class
     * and is only touched inside that synchronized method.
     */
    static final Map CODES = new HashMap();
    static final Map FIELDS = new HashMap();

    static {
        // Starts at 1 because slot 0 is null; read refuses code 0.
        for (int i = 1; i < TYPES.length; i++) {
            CODES.put(TYPES[i], new Integer(i));
        }
    }

    static int typeOf(Class c) {
        Integer code = (Integer) CODES.get(c);
        // A message class not listed in TYPES cannot be sent: write calls getType before it writes
        // any byte, so the exception leaves the stream untouched.
        if (code == null) {
            throw new IllegalArgumentException("No type code for " + c.getName());
        }
        return code.intValue();
    }

    /**
     * The lock guards the plain HashMap shared by all threads; the recursion into the superclass
     * re-enters the same lock.
     */
    static synchronized Field[] fieldsOf(Class c) {
        Field[] fields = (Field[]) FIELDS.get(c);
        if (fields == null) {
            ArrayList list = new ArrayList();
            // The recursion stops below Object, so EncodedMessage's requestId is the first field
            // of every payload.
            if (c.getSuperclass() != Object.class) {
                list.addAll(Arrays.asList(fieldsOf(c.getSuperclass())));
            }
            Field[] own = c.getDeclaredFields();
            // getDeclaredFields has no fixed order, so sorting by name makes both ends agree; e.g.
            // fields "session" and "ack" are sent as ack, then session.
            Arrays.sort(own, new Comparator() {
                public int compare(Object a, Object b) {
                    return ((Field) a).getName().compareTo(((Field) b).getName());
                }
            });
            for (int i = 0; i < own.length; i++) {
                int mod = own[i].getModifiers();
                // Synthetic fields, such as an inner class's reference to its outer instance, are
                // left out along with static and transient ones.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !own[i].isSynthetic()) {
                    // This lets get and set reach private and package-private fields.
                    own[i].setAccessible(true);
                    list.add(own[i]);
                }
            }
            fields = (Field[]) list.toArray(new Field[list.size()]);
            FIELDS.put(c, fields);
        }
        return fields;
    }

    public void write(DataOutputStream out, EncodedMessage message) throws IOException {
        // The code goes first so that read can choose the class before any field is decoded.
        out.writeInt(message.getType());
        Field[] fields = fieldsOf(message.getClass());
        try {
            for (int i = 0; i < fields.length; i++) {
                // The declared field type, not the runtime class of the value, picks the encoding,
                // so the reader, which knows only the declared type, decodes it the same way.
                writeValue(out, fields[i].getType(), fields[i].get(message));
            }
        } catch (IllegalAccessException e) {
            throw new IOException(e.toString());
        }
    }

    public EncodedMessage read(DataInput in) throws IOException {
        int type = in.readInt();
        // With 70 slots, only codes 1 to 69 are accepted.
        if (type <= 0 || type >= TYPES.length) {
            throw new IOException("Unknown message type: " + type);
        }
        try {
            // Each message class needs a no-argument constructor; it may be private.
            Constructor ctor = TYPES[type].getDeclaredConstructor(new Class[0]);
            ctor.setAccessible(true);
            EncodedMessage message = (EncodedMessage) ctor.newInstance(new Object[0]);
            Field[] fields = fieldsOf(TYPES[type]);
            for (int i = 0; i < fields.length; i++) {
                fields[i].set(message, readValue(in, fields[i].getType()));
            }
            return message;
        } catch (IOException e) {
            // IOExceptions, including a class rejected by checkClass, pass through unchanged;
            // reflection failures are wrapped in an IOException.
            throw e;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    static void writeValue(DataOutputStream out, Class type, Object value) throws IOException {
        // Primitive fields are written raw, without a presence flag; Field.get hands them over
        // boxed.
        if (type == int.class) {
            out.writeInt(((Integer) value).intValue());
        } else if (type == long.class) {
            out.writeLong(((Long) value).longValue());
        } else if (type == boolean.class) {
            out.writeBoolean(((Boolean) value).booleanValue());
        } else {
            // Each non-primitive value is preceded by a flag; a null costs one false byte and
            // nothing follows it.
            out.writeBoolean(value != null);
            if (value == null) {
                return;
            }
            if (type == String.class) {
                out.writeUTF((String) value);
            } else if (JmsMessage.class.isAssignableFrom(type)) {
                ((JmsMessage) value).writeTo(out);
            } else if (SerializableDestination.class.isAssignableFrom(type)) {
                DestinationCodec.writeDestination((SerializableDestination) value, out);
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // The object is serialized into a buffer first so that its length can precede it,
                // letting the reader take exactly that many bytes.
                ObjectOutputStream oos = new ObjectOutputStream(new GrowableOutputStream(bytes));
                oos.writeObject(value);
                // Closing flushes the stream's buffered block data before the size is taken.
                oos.close();
                out.writeInt(bytes.size());
                bytes.writeTo(out);
            }
        }
    }

    static Object readValue(DataInput in, Class type) throws Exception {
        if (type == int.class) {
            // Each branch mirrors writeValue; any difference in order or width shifts every later
            // field.
            return new Integer(in.readInt());
        } else if (type == long.class) {
            return new Long(in.readLong());
        } else if (type == boolean.class) {
            return Boolean.valueOf(in.readBoolean());
        } else if (!in.readBoolean()) {
            return null;
        } else if (type == String.class) {
            return in.readUTF();
        } else if (JmsMessage.class.isAssignableFrom(type)) {
            // The reader takes an int that chooses the message class through JmsMessage.create,
            // then readFrom consumes the rest; writeTo on the sending side is the counterpart of
            // this pair.
            JmsMessage message = JmsMessage.create(in.readInt());
            message.readFrom(in);
            return message;
        } else if (SerializableDestination.class.isAssignableFrom(type)) {
            return DestinationCodec.readDestination(in);
        } else {
            // The length prefix bounds the bytes given to the ObjectInputStream to those of this
            // one field.
            byte[] bytes = JmsMessage.readBytes(in, in.readInt());
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
            // The filter is asked about each class as the stream resolves it, before any instance
            // of that class is built.
            ois.setObjectInputFilter(SerializerImpl::checkClass);
            return ois.readObject();
        }
    }

    /**
     * The Java-serialized fields hold keys, exceptions, the meta data and the acknowledgements
     * of an execute request: classes of the JDK, of JMS and of this program. Any other class is
     * refused before it is built.
     */
    static ObjectInputFilter.Status checkClass(ObjectInputFilter.FilterInfo info) {
        Class c = info.serialClass();
        // Arrays are judged by their innermost component type; e.g. String[][] is judged as
        // String.
        while (c != null && c.isArray()) {
            c = c.getComponentType();
        }
        // The filter is also called for checks that name no class, and those pass. Primitives,
        // java.* and javax.jms.* classes pass too, as do classes loaded from the same code source
        // as this class. A class with no code source is refused unless its name matched above.
        if (c == null || c.isPrimitive() || c.getName().startsWith("java.") || c.getName().startsWith("javax.jms.")
                || c.getProtectionDomain().getCodeSource() != null && c.getProtectionDomain().getCodeSource()
                        .equals(SerializerImpl.class.getProtectionDomain().getCodeSource())) {
            return ObjectInputFilter.Status.ALLOWED;
        }
        // A rejection makes readObject throw an InvalidClassException, which read passes on as an
        // IOException.
        return ObjectInputFilter.Status.REJECTED;
    }
}
