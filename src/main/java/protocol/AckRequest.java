/*
 * Carries an acknowledgement id for one session; handle calls handleAck, which by default passes
 * it to handleSessionRequest, and the paired response is a SessionAckResponse.
 */
package protocol;

import dispatch.AckMessage;

public class AckRequest extends SessionRequest {
    String ackId;

    AckRequest() {
    }

    public AckRequest(int sessionId, String ackId) {
        super(sessionId);
        this.ackId = ackId;
    }

    public String getAckId() {
        return ackId;
    }

    protected AckMessage createResponse() {
        return new SessionAckResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleAck(this);
    }
}
