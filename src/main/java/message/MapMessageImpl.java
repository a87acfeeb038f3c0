/*
 * Keeps a map message body in one HashMap. Every setter writes through put and every getter reads
 * by name, with type conversion left to the inherited toX helpers and cannotConvert. Primitive
 * setters box their values, byte arrays are copied on the way in, and clearBody empties the map
 * after the superclass clears its own state. The body is written and read through writeMap and
 * readMap, which are given this same map.
 */
package message;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.MessageFormatException;

public class MapMessageImpl extends JmsMessage implements MapMessage {
    /**
     * Maps each name to its stored value; a missing key and a key set to null both come back from
     * get as null.
     */
    HashMap map = new HashMap();

    protected int getMessageType() {
        return TYPE_MAP;
    }

    public void clearBody() throws JMSException {
        super.clearBody();
        map.clear();
    }

    protected void writeBody(DataOutputStream out) throws IOException {
        writeMap(out, map);
    }

    protected void readBody(DataInput in) throws IOException {
        readMap(in, map);
    }

    public boolean getBoolean(String name) throws JMSException {
        return toBoolean(map.get(name));
    }

    public byte getByte(String name) throws JMSException {
        return toByte(map.get(name));
    }

    public short getShort(String name) throws JMSException {
        return toShort(map.get(name));
    }

    public char getChar(String name) throws JMSException {
        return toChar(map.get(name));
    }

    public int getInt(String name) throws JMSException {
        return toInt(map.get(name));
    }

    public long getLong(String name) throws JMSException {
        return toLong(map.get(name));
    }

    public float getFloat(String name) throws JMSException {
        return toFloat(map.get(name));
    }

    public double getDouble(String name) throws JMSException {
        return toDouble(map.get(name));
    }

    public String getString(String name) throws JMSException {
        return JmsMessage.toString(map.get(name));
    }

    /**
     * Accepts only null or a byte[], so a missing name gives null; any other value, for example an
     * Integer, makes cannotConvert build the exception that is then thrown.
     */
    public byte[] getBytes(String name) throws JMSException {
        Object value = map.get(name);
        if (value == null || value instanceof byte[]) {
            return (byte[]) value;
        }
        throw cannotConvert(value, "byte[]");
    }

    public Object getObject(String name) throws JMSException {
        return map.get(name);
    }

    public Enumeration getMapNames() throws JMSException {
        // Copies the key set into a new list first, so the enumeration is a snapshot that later
        // puts or clearBody do not change.
        return Collections.enumeration(new ArrayList(map.keySet()));
    }

    public boolean itemExists(String name) throws JMSException {
        return map.containsKey(name);
    }

    public void setBoolean(String name, boolean value) throws JMSException {
        put(name, Boolean.valueOf(value));
    }

    public void setByte(String name, byte value) throws JMSException {
        put(name, new Byte(value));
    }

    public void setShort(String name, short value) throws JMSException {
        put(name, new Short(value));
    }

    public void setChar(String name, char value) throws JMSException {
        put(name, new Character(value));
    }

    public void setInt(String name, int value) throws JMSException {
        put(name, new Integer(value));
    }

    public void setLong(String name, long value) throws JMSException {
        put(name, new Long(value));
    }

    public void setFloat(String name, float value) throws JMSException {
        put(name, new Float(value));
    }

    public void setDouble(String name, double value) throws JMSException {
        put(name, new Double(value));
    }

    public void setString(String name, String value) throws JMSException {
        put(name, value);
    }

    public void setBytes(String name, byte[] value) throws JMSException {
        // Cloning means later changes to the caller's array do not reach the stored value; a null
        // array is stored as a key with a null value.
        put(name, value == null ? null : value.clone());
    }

    public void setBytes(String name, byte[] value, int offset, int length) throws JMSException {
        // Stores exactly length bytes starting at offset, e.g. value {1,2,3,4}, offset 1, length 2
        // stores {2,3}; bounds outside the array make System.arraycopy throw before anything is
        // stored.
        byte[] copy = new byte[length];
        System.arraycopy(value, offset, copy, 0, length);
        put(name, copy);
    }

    public void setObject(String name, Object value) throws JMSException {
        if (value != null && !isValueType(value)) {
            throw new MessageFormatException("Invalid object type: " + value.getClass().getName());
        }
        put(name, value);
    }

    void put(String name, Object value) throws JMSException {
        // The writability check runs before the name check, so a read-only body fails there even
        // for a bad name. A repeated name replaces the old value whatever its type, and a null
        // value still creates the key, so itemExists then returns true.
        checkBodyWritable();
        if (name == null || name.length() == 0) {
            throw new IllegalArgumentException("Name is empty");
        }
        map.put(name, value);
    }
}
