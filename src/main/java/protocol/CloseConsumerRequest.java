/*
 * Names a consumer to close within a session, plus a mode value that no getter exposes. handle
 * calls handleCloseConsumer, which by default reaches handleSessionRequest, and the paired
 * response is ConsumerCloseResponse. The constructor takes mode before sessionId.
 */
package protocol;

import dispatch.AckMessage;

/**
 * mode: the client sends 0 and the server does not read it.
 */
public class CloseConsumerRequest extends SessionRequest {
    int mode;
    int consumerId;

    CloseConsumerRequest() {
    }

    public CloseConsumerRequest(int mode, int sessionId, int consumerId) {
        super(sessionId);
        this.mode = mode;
        this.consumerId = consumerId;
    }

    public int getConsumerId() {
        return consumerId;
    }

    protected AckMessage createResponse() {
        return new ConsumerCloseResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCloseConsumer(this);
    }
}
