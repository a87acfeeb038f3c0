/*
 * Frames messages on a stream. encode has the shared writer serialize the message into a memory
 * buffer so its byte count is known, then writes that count as an int followed by the buffer.
 * decode reads the count, reads exactly that many bytes, and lets the given serializer rebuild the
 * message from those bytes alone.
 */
package codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import app.core.GrowableOutputStream;
import message.JmsMessage;

/**
 * A frame is an int length followed by that many bytes of payload.
 */
public class MessageCodec {
    static Serializer writer = new SerializerImpl();

    /**
     * Returns null when the stream ends before a frame starts.
     */
    public static EncodedMessage decode(DataInput in, Serializer serializer) throws IOException {
        int length;
        try {
            // Only an end of stream at the length word counts as a clean close between frames.
            length = in.readInt();
        } catch (EOFException e) {
            return null;
        }
        // A zero or negative length is refused before any payload is read, so a corrupt length
        // word surfaces as an IOException.
        if (length <= 0) {
            throw new IOException("Found message of improper number of bytes - " + length + " bytes");
        }
        // The serializer parses a copy of just this frame's bytes, so it cannot read into the next
        // frame.
        byte[] payload = JmsMessage.readBytes(in, length);
        return serializer.read(new DataInputStream(new ByteArrayInputStream(payload)));
    }

    public static void encode(DataOutputStream out, EncodedMessage message) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(new GrowableOutputStream(payload));
        writer.write(dos, message);
        dos.flush();
        // The length excludes the four bytes of the int itself; e.g. a 120-byte payload puts 124
        // bytes on the stream.
        out.writeInt(payload.size());
        payload.writeTo(out);
    }
}
