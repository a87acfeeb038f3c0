package codec;

import java.io.DataInput;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes and reads the payload of one frame: the type code and the message's fields.
 */
public interface Serializer {
    public void write(DataOutputStream out, EncodedMessage message) throws IOException;

    public EncodedMessage read(DataInput in) throws IOException;
}
