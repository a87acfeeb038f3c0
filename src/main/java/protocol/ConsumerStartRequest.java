/*
 * Session request that names one consumer by id; handle passes it to the handler's
 * handleConsumerStart, and createResponse pairs it with an empty ConsumerStartResponse.
 */
package protocol;

import dispatch.AckMessage;

/**
 * Sent when a consumer's listener is removed.
 */
public class ConsumerStartRequest extends SessionRequest {
    int consumerId;

    /**
     * Leaves both the session id and the consumer id at 0.
     */
    ConsumerStartRequest() {
    }

    public ConsumerStartRequest(int sessionId, int consumerId) {
        super(sessionId);
        this.consumerId = consumerId;
    }

    public int getConsumerId() {
        return consumerId;
    }

    protected AckMessage createResponse() {
        return new ConsumerStartResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleConsumerStart(this);
    }
}
