/*
 * Deep-copies an object graph by serializing it to a byte array and deserializing it back. Every
 * object reached must be Serializable, or the write throws.
 */
package app.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtil {
    private SerializationUtil() {
    }

    public static Object deepCopy(Object o) throws Exception {
        ObjectOutputStream out = null;
        ObjectInputStream in = null;
        Object result = null;

        try {
           ByteArrayOutputStream bout = new ByteArrayOutputStream();
           out = new ObjectOutputStream(bout);
           out.writeObject(o);
           out.flush();
           ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
           in = new ObjectInputStream(bin);
           result = in.readObject();
        } finally {
            // Close failures are swallowed, including the NullPointerException when in was never
            // created, so an exception from the copy itself is the one that propagates.
            try {
               out.close();
               in.close();
            } catch (Exception ig) {
            }
        }

        return result;
    }
}
