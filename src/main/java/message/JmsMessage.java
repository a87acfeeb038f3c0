/*
 * Carries the JMS headers, a property map and broker routing fields of a message, and encodes and
 * decodes them in a fixed binary format. create turns a type code into an empty instance of the
 * matching class, readFrom fills it, and the subclasses' writeBody and readBody carry their bodies
 * at the end. Two transient flags make properties and body read-only; setProperty and the
 * subclasses' body methods check them, and received messages are frozen through markReceived and
 * makeReadOnly. Property getters convert stored values by the JMS conversion rules in the static
 * to* helpers, which the map and stream messages share.
 */
package message;

import com.evvodex.jms.DestinationCodec;
import com.evvodex.jms.MessageConsumerImpl;
import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.SerializableDestination;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * A message without body, and the base of the typed messages. writeTo writes the type code, then
 * the headers, the properties, the routing fields and the body; readFrom reads all but the type
 * code, which create has used. The stores, the topics and the wire share this format.
 */
public class JmsMessage implements Message, Serializable {
    /**
     * Type codes written first by writeTo and handed to create; each subclass returns its own from
     * getMessageType, so these values are part of the stored and wire format.
     */
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_OBJECT = 2;
    public static final int TYPE_BYTES = 3;
    public static final int TYPE_MAP = 4;
    public static final int TYPE_STREAM = 5;

    String messageId;
    long timestamp;
    String correlationId;
    Destination replyTo;
    Destination destination;
    /**
     * A new message defaults to persistent delivery with priority 4; readFrom overwrites both.
     */
    int deliveryMode = DeliveryMode.PERSISTENT;
    boolean redelivered;
    String type;
    long expiration;
    int priority = 4;
    /**
     * Property name to value; writeValue encodes each value by its exact class.
     */
    HashMap properties = new HashMap();

    // set and read by the brokers: routing between them, topic origin and multicast loop guard
    String sourceName;
    String targetName;
    String origin;
    boolean inFlush;
    /**
     * Hosts the message has passed, in order of markVisited calls; duplicates are kept.
     */
    ArrayList visited = new ArrayList();

    /**
     * These flags are transient and not encoded, so a decoded message starts with writable
     * properties until markReceived, and its body mode is whatever the subclass's readBody sets.
     */
    transient boolean propertiesReadOnly;
    transient boolean bodyReadOnly;
    transient boolean readOnlyBeforeSend;
    transient MessageConsumerImpl consumer;

    /**
     * Instances are empty, ready for readFrom to fill.
     */
    public static JmsMessage create(int type) throws IOException {
        switch (type) {
        case TYPE_MESSAGE:
            return new JmsMessage();
        case TYPE_TEXT:
            return new TextMessageImpl();
        case TYPE_OBJECT:
            return new ObjectMessageImpl();
        case TYPE_BYTES:
            return new BytesMessage2();
        case TYPE_MAP:
            return new MapMessageImpl();
        case TYPE_STREAM:
            return new StreamMessageImpl();
        }
        // A code outside 0 to 5 is an IOException, so a corrupt stream fails decoding instead of
        // producing a wrong type.
        throw new IOException("Unknown message type: " + type);
    }

    protected int getMessageType() {
        return TYPE_MESSAGE;
    }

    /**
     * The field order here must match readFrom exactly, as nothing marks where a field starts.
     * Strings are an int length (-1 for null) then UTF-8 bytes; destinations are a presence flag
     * then the codec's form.
     */
    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(getMessageType());
        writeString(out, messageId);
        out.writeLong(timestamp);
        writeString(out, correlationId);
        writeDestination(out, replyTo);
        writeDestination(out, destination);
        out.writeInt(deliveryMode);
        out.writeBoolean(redelivered);
        writeString(out, type);
        out.writeLong(expiration);
        out.writeInt(priority);
        writeMap(out, properties);
        writeString(out, sourceName);
        writeString(out, targetName);
        writeString(out, origin);
        out.writeBoolean(inFlush);
        out.writeInt(visited.size());
        for (int i = 0; i < visited.size(); i++) {
            writeString(out, (String) visited.get(i));
        }
        writeBody(out);
    }

    /**
     * Starts after the type code, which the caller has read and passed to create. readMap and the
     * visited loop add to the existing collections, so it expects a fresh instance: entries
     * already present stay.
     */
    public void readFrom(DataInput in) throws IOException {
        messageId = readString(in);
        timestamp = in.readLong();
        correlationId = readString(in);
        replyTo = readDestination(in);
        destination = readDestination(in);
        deliveryMode = in.readInt();
        redelivered = in.readBoolean();
        type = readString(in);
        expiration = in.readLong();
        priority = in.readInt();
        readMap(in, properties);
        sourceName = readString(in);
        targetName = readString(in);
        origin = readString(in);
        inFlush = in.readBoolean();
        // The count is read once; a zero or negative count adds nothing.
        for (int i = in.readInt(); i > 0; i--) {
            visited.add(readString(in));
        }
        readBody(in);
    }

    /**
     * Body hooks; the base message has no body, so nothing is written or read and its encoding
     * ends with the routing fields.
     */
    protected void writeBody(DataOutputStream out) throws IOException {
    }

    protected void readBody(DataInput in) throws IOException {
    }

    // client side

    public void setConsumer(MessageConsumerImpl consumer) {
        // Kept for acknowledge; it is transient, so it is not encoded and a decoded message
        // acknowledges nothing until it is set again.
        this.consumer = consumer;
    }

    /**
     * A received message's properties are read-only until clearProperties.
     */
    public void markReceived() {
        propertiesReadOnly = true;
    }

    /**
     * A received message's body is read-only until clearBody.
     */
    public void makeReadOnly() throws JMSException {
        bodyReadOnly = true;
    }

    /**
     * The producer stamps its properties even on a received message; sendCompleted restores the
     * read-only state.
     */
    public void prepareForSend() {
        // Saves the flag before clearing it, so sendCompleted puts back exactly the caller's
        // state: a received message turns read-only again, a new one stays writable.
        readOnlyBeforeSend = propertiesReadOnly;
        propertiesReadOnly = false;
    }

    public void sendCompleted() {
        propertiesReadOnly = readOnlyBeforeSend;
    }

    public void acknowledge() throws JMSException {
        if (consumer != null) {
            consumer.acknowledge(this);
        }
    }

    // headers

    public String getJMSMessageID() throws JMSException {
        return messageId;
    }

    public void setJMSMessageID(String id) throws JMSException {
        messageId = id;
    }

    public long getJMSTimestamp() throws JMSException {
        return timestamp;
    }

    public void setJMSTimestamp(long timestamp) throws JMSException {
        this.timestamp = timestamp;
    }

    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        try {
            // ISO-8859-1 maps each byte 0 to 255 to one char and back, so any byte array
            // round-trips unchanged: byte 0xE9 becomes U+00E9 and returns as 0xE9.
            return correlationId == null ? null : correlationId.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new JMSException(e.toString());
        }
    }

    public void setJMSCorrelationIDAsBytes(byte[] correlationID) throws JMSException {
        try {
            correlationId = correlationID == null ? null : new String(correlationID, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new JMSException(e.toString());
        }
    }

    public void setJMSCorrelationID(String correlationID) throws JMSException {
        correlationId = correlationID;
    }

    public String getJMSCorrelationID() throws JMSException {
        return correlationId;
    }

    public Destination getJMSReplyTo() throws JMSException {
        return replyTo;
    }

    public void setJMSReplyTo(Destination replyTo) throws JMSException {
        this.replyTo = replyTo;
    }

    public Destination getJMSDestination() throws JMSException {
        return destination;
    }

    public void setJMSDestination(Destination destination) throws JMSException {
        this.destination = destination;
    }

    public int getJMSDeliveryMode() throws JMSException {
        return deliveryMode;
    }

    public void setJMSDeliveryMode(int deliveryMode) throws JMSException {
        this.deliveryMode = deliveryMode;
    }

    public boolean getJMSRedelivered() throws JMSException {
        return redelivered;
    }

    public void setJMSRedelivered(boolean redelivered) throws JMSException {
        this.redelivered = redelivered;
    }

    public String getJMSType() throws JMSException {
        return type;
    }

    public void setJMSType(String type) throws JMSException {
        this.type = type;
    }

    public long getJMSExpiration() throws JMSException {
        return expiration;
    }

    public void setJMSExpiration(long expiration) throws JMSException {
        this.expiration = expiration;
    }

    public int getJMSPriority() throws JMSException {
        return priority;
    }

    public void setJMSPriority(int priority) throws JMSException {
        this.priority = priority;
    }

    // properties

    public void clearProperties() throws JMSException {
        // Clearing is the one way shown to lift the read-only state that markReceived sets.
        properties.clear();
        propertiesReadOnly = false;
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean propertyExists(String name) throws JMSException {
        return properties.containsKey(name);
    }

    public boolean getBooleanProperty(String name) throws JMSException {
        return toBoolean(properties.get(name));
    }

    public byte getByteProperty(String name) throws JMSException {
        return toByte(properties.get(name));
    }

    public short getShortProperty(String name) throws JMSException {
        return toShort(properties.get(name));
    }

    public int getIntProperty(String name) throws JMSException {
        return toInt(properties.get(name));
    }

    public long getLongProperty(String name) throws JMSException {
        return toLong(properties.get(name));
    }

    public float getFloatProperty(String name) throws JMSException {
        return toFloat(properties.get(name));
    }

    public double getDoubleProperty(String name) throws JMSException {
        return toDouble(properties.get(name));
    }

    public String getStringProperty(String name) throws JMSException {
        return toString(properties.get(name));
    }

    public Object getObjectProperty(String name) throws JMSException {
        return properties.get(name);
    }

    public Enumeration getPropertyNames() throws JMSException {
        // Enumerates a copy of the names, so setting or removing properties during the enumeration
        // does not disturb it.
        return Collections.enumeration(new ArrayList(properties.keySet()));
    }

    public void setBooleanProperty(String name, boolean value) throws JMSException {
        setProperty(name, Boolean.valueOf(value));
    }

    public void setByteProperty(String name, byte value) throws JMSException {
        setProperty(name, new Byte(value));
    }

    public void setShortProperty(String name, short value) throws JMSException {
        setProperty(name, new Short(value));
    }

    public void setIntProperty(String name, int value) throws JMSException {
        setProperty(name, new Integer(value));
    }

    public void setLongProperty(String name, long value) throws JMSException {
        setProperty(name, new Long(value));
    }

    public void setFloatProperty(String name, float value) throws JMSException {
        setProperty(name, new Float(value));
    }

    public void setDoubleProperty(String name, double value) throws JMSException {
        setProperty(name, new Double(value));
    }

    public void setStringProperty(String name, String value) throws JMSException {
        setProperty(name, value);
    }

    public void setObjectProperty(String name, Object value) throws JMSException {
        // Only the eight JMS property types pass; Character and byte[], though valid map values,
        // and null are refused with MessageFormatException.
        if (!(value instanceof Boolean || value instanceof Byte || value instanceof Short || value instanceof Integer
                || value instanceof Long || value instanceof Float || value instanceof Double || value instanceof String)) {
            throw new MessageFormatException("Invalid property type: " + (value == null ? "null" : value.getClass().getName()));
        }
        setProperty(name, value);
    }

    void setProperty(String name, Object value) throws JMSException {
        // Every typed setter ends here, so this one check enforces read-only properties for all of
        // them.
        if (propertiesReadOnly) {
            throw new MessageNotWriteableException("Message properties are read-only");
        }
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Property name is empty");
        }
        properties.put(name, value);
    }

    public void clearBody() throws JMSException {
        // Only switches back to write mode; subclasses override it to drop their content and call
        // this.
        bodyReadOnly = false;
    }

    void checkBodyWritable() throws JMSException {
        if (bodyReadOnly) {
            throw new MessageNotWriteableException("Message body is read-only");
        }
    }

    void checkBodyReadable() throws JMSException {
        // Reads need read mode: a message being built refuses reads until it is frozen.
        if (!bodyReadOnly) {
            throw new MessageNotReadableException("Message body is write-only");
        }
    }

    // routing and topic fields

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * The queue name of the destination, where a routed message is delivered on its target.
     */
    public String getSessionKey() throws JMSException {
        // Requires destination to be a QueueDestination; another kind fails with
        // ClassCastException and null with NullPointerException.
        return ((QueueDestination) destination).getQueueName();
    }

    public void markVisited(String host) {
        // Appends even a host already present; hasVisited scans the whole list.
        visited.add(host);
    }

    public boolean hasVisited(String host) {
        return visited.contains(host);
    }

    public String getOrigin() {
        return origin;
    }

    public void setOrigin(String origin) {
        this.origin = origin;
    }

    /**
     * The client id the producer stamped on a topic message.
     */
    public String getSenderId() {
        // Reads the raw property, so any stored type is turned into text by toString.
        Object id = properties.get("JMS_ILINK_CID");
        return id == null ? null : id.toString();
    }

    /**
     * Set on a message that came in by multicast, so it is not sent out that way again.
     */
    public boolean isInFlush() {
        return inFlush;
    }

    public void setInFlush(boolean inFlush) {
        this.inFlush = inFlush;
    }

    // the JMS conversion rules, shared with the map and stream messages

    static boolean toBoolean(Object value) throws JMSException {
        // Only Boolean and String convert; Boolean.valueOf is true just for "true" ignoring case
        // and false for null, so a missing property reads as false.
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value == null || value instanceof String) {
            return Boolean.valueOf((String) value).booleanValue();
        }
        throw cannotConvert(value, "boolean");
    }

    static byte toByte(Object value) throws JMSException {
        if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        }
        if (value == null || value instanceof String) {
            // A missing property reaches parseByte as null, which throws NumberFormatException; so
            // does text out of range, such as "300".
            return Byte.parseByte((String) value);
        }
        throw cannotConvert(value, "byte");
    }

    static short toShort(Object value) throws JMSException {
        // Conversions only widen: a Byte or Short becomes a short, but an Integer is refused even
        // when its value would fit.
        if (value instanceof Byte || value instanceof Short) {
            return ((Number) value).shortValue();
        }
        if (value == null || value instanceof String) {
            return Short.parseShort((String) value);
        }
        throw cannotConvert(value, "short");
    }

    static int toInt(Object value) throws JMSException {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer) {
            return ((Number) value).intValue();
        }
        if (value == null || value instanceof String) {
            // Text is parsed as a whole number: "12" gives 12, while "12.5" throws
            // NumberFormatException.
            return Integer.parseInt((String) value);
        }
        throw cannotConvert(value, "int");
    }

    static long toLong(Object value) throws JMSException {
        if (value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value == null || value instanceof String) {
            return Long.parseLong((String) value);
        }
        throw cannotConvert(value, "long");
    }

    static float toFloat(Object value) throws JMSException {
        if (value instanceof Float) {
            return ((Float) value).floatValue();
        }
        if (value == null || value instanceof String) {
            // String.valueOf turns null into the text "null", which parseFloat rejects with
            // NumberFormatException.
            return Float.parseFloat(String.valueOf(value));
        }
        throw cannotConvert(value, "float");
    }

    static double toDouble(Object value) throws JMSException {
        // A Float widens to double; integer types are refused, as the JMS rules allow no integer
        // to floating conversion.
        if (value instanceof Float || value instanceof Double) {
            return ((Number) value).doubleValue();
        }
        if (value == null || value instanceof String) {
            return Double.parseDouble(String.valueOf(value));
        }
        throw cannotConvert(value, "double");
    }

    /**
     * A null value is a NullPointerException, as the JMS rules say for char.
     */
    static char toChar(Object value) throws JMSException {
        if (value instanceof Character) {
            return ((Character) value).charValue();
        }
        if (value == null) {
            throw new NullPointerException("Value is null");
        }
        throw cannotConvert(value, "char");
    }

    static String toString(Object value) throws JMSException {
        // Every value but byte[] turns into text, so an Integer 5 reads as "5"; null stays null.
        if (value instanceof byte[]) {
            throw cannotConvert(value, "String");
        }
        return value == null ? null : value.toString();
    }

    /**
     * Calls getClass, so it needs a non-null value; each to* helper deals with null before
     * reaching it.
     */
    static MessageFormatException cannotConvert(Object value, String to) {
        return new MessageFormatException("Cannot convert " + value.getClass().getName() + " to " + to);
    }

    // encoding helpers

    static void writeString(DataOutputStream out, String s) throws IOException {
        // -1 marks null, so null and an empty string (length 0) stay distinct. Example: "é" is two
        // UTF-8 bytes, written as the int 2 then C3 A9.
        if (s == null) {
            out.writeInt(-1);
        } else {
            byte[] bytes = s.getBytes("UTF-8");
            out.writeInt(bytes.length);
            out.write(bytes);
        }
    }

    static String readString(DataInput in) throws IOException {
        int length = in.readInt();
        // Any negative length reads as null, not only -1.
        if (length < 0) {
            return null;
        }
        return new String(readBytes(in, length), "UTF-8");
    }

    /**
     * Reads length bytes, growing the buffer only as the bytes arrive, so a wrong length from the
     * peer ends in an EOFException rather than one huge allocation.
     */
    public static byte[] readBytes(DataInput in, int length) throws IOException {
        // Starts at no more than 8192 bytes, and at 0 for a zero or negative length, in which case
        // the loop never runs and an empty array is returned.
        byte[] bytes = new byte[Math.max(0, Math.min(length, 8192))];
        int read = 0;
        while (read < length) {
            if (read == bytes.length) {
                // Doubles up to length; the 2L keeps the doubling from overflowing int. Example:
                // for 20000 the buffer goes 8192, 16384, 20000 over three passes.
                bytes = Arrays.copyOf(bytes, (int) Math.min(length, 2L * bytes.length));
            }
            // readFully fills the rest of the buffer or throws EOFException when the stream ends
            // first, so a returned array always holds exactly length bytes.
            in.readFully(bytes, read, bytes.length - read);
            read = bytes.length;
        }
        return bytes;
    }

    static void writeDestination(DataOutputStream out, Destination dest) throws IOException {
        // The flag lets null be encoded, as the codec is handed only non-null destinations; a
        // non-null one must be a SerializableDestination.
        out.writeBoolean(dest != null);
        if (dest != null) {
            DestinationCodec.writeDestination((SerializableDestination) dest, out);
        }
    }

    static Destination readDestination(DataInput in) throws IOException {
        return in.readBoolean() ? DestinationCodec.readDestination(in) : null;
    }

    static void writeMap(DataOutputStream out, Map map) throws IOException {
        // Count first, then name and value pairs in HashMap order, so the byte order of the
        // properties may vary but readMap restores the same entries.
        out.writeInt(map.size());
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            writeString(out, (String) entry.getKey());
            writeValue(out, entry.getValue());
        }
    }

    static void readMap(DataInput in, Map map) throws IOException {
        for (int i = in.readInt(); i > 0; i--) {
            String name = readString(in);
            // A repeated name keeps the last value read.
            map.put(name, readValue(in));
        }
    }

    /**
     * Each class's position is its type byte on the wire and must match the cases of readValue;
     * reordering or inserting changes the format.
     */
    static final Class[] VALUE_TYPES = { Boolean.class, Byte.class, Short.class, Character.class, Integer.class,
            Long.class, Float.class, Double.class, String.class, byte[].class };

    /**
     * A type byte (the index in VALUE_TYPES, -1 for null), then the value.
     */
    static void writeValue(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(-1);
            return;
        }
        int t = 0;
        // Matches the exact class, not subclasses; the value must be one of these classes.
        while (VALUE_TYPES[t] != value.getClass()) {
            t++;
        }
        out.writeByte(t);
        switch (t) {
        case 0: out.writeBoolean(((Boolean) value).booleanValue()); break;
        case 1: out.writeByte(((Byte) value).byteValue()); break;
        case 2: out.writeShort(((Short) value).shortValue()); break;
        case 3: out.writeChar(((Character) value).charValue()); break;
        case 4: out.writeInt(((Integer) value).intValue()); break;
        case 5: out.writeLong(((Long) value).longValue()); break;
        case 6: out.writeFloat(((Float) value).floatValue()); break;
        case 7: out.writeDouble(((Double) value).doubleValue()); break;
        case 8: writeString(out, (String) value); break;
        default:
            // byte[] is written with its int length and read back through the growing readBytes.
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        }
    }

    static Object readValue(DataInput in) throws IOException {
        // -1 is null and 0 to 9 index VALUE_TYPES; any other byte fails with IOException.
        switch (in.readByte()) {
        case -1: return null;
        case 0: return Boolean.valueOf(in.readBoolean());
        case 1: return new Byte(in.readByte());
        case 2: return new Short(in.readShort());
        case 3: return new Character(in.readChar());
        case 4: return new Integer(in.readInt());
        case 5: return new Long(in.readLong());
        case 6: return new Float(in.readFloat());
        case 7: return new Double(in.readDouble());
        case 8: return readString(in);
        case 9:
            return readBytes(in, in.readInt());
        }
        throw new IOException("Unknown value type");
    }

    /**
     * The value types a map or stream message takes: the JMS primitive wrappers, String and byte[].
     */
    static boolean isValueType(Object value) {
        // Compares exact classes; value must be non-null, since getClass is called on it.
        for (int t = 0; t < VALUE_TYPES.length; t++) {
            if (VALUE_TYPES[t] == value.getClass()) {
                return true;
            }
        }
        return false;
    }
}
