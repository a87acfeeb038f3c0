/*
 * Names a producer by id within a session; handle calls handleCloseProducer, which by default
 * reaches handleSessionRequest, and the paired response is an empty CloseProducerResponse.
 */
package protocol;

import dispatch.AckMessage;

public class CloseProducerRequest extends SessionRequest {
    int producerId;

    CloseProducerRequest() {
    }

    public CloseProducerRequest(int sessionId, int producerId) {
        super(sessionId);
        this.producerId = producerId;
    }

    public int getProducerId() {
        return producerId;
    }

    protected AckMessage createResponse() {
        return new CloseProducerResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCloseProducer(this);
    }
}
