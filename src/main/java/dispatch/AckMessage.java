package dispatch;

import codec.EncodedMessage;

/**
 * Base of the responses; on its own, the plain answer to a ServerRequest.
 */
public class AckMessage extends EncodedMessage {
    boolean success;
    Exception error;
    transient PacketHandler packetHandler;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Exception getError() {
        return error;
    }

    public void setException(Exception error) {
        this.error = error;
    }

    public void send() {
        packetHandler.sendResponse(this);
    }
}
