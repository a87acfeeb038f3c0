package request;

import java.io.Serializable;

/**
 * An admin operation sent in an ObjectMessage to the queue ilinkmgrq. The type is the operation
 * code (1 add demon ... 62 reboot); handle passes the request to the matching handle method.
 */
public abstract class AdminRequest implements Serializable {
    private byte type;

    protected AdminRequest(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public abstract void handle(RequestHandler handler);
}
