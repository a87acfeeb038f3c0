package codec;

/**
 * Base of everything that travels on the wire. SerializerImpl writes the type code, then every
 * non-transient field of the class and its bases; a request id of -1 was never sent.
 */
public abstract class EncodedMessage {
    int requestId = -1;

    public int getType() {
        return SerializerImpl.typeOf(getClass());
    }

    public int getRequestId() {
        return requestId;
    }

    public void setRequestId(int requestId) {
        this.requestId = requestId;
    }
}
