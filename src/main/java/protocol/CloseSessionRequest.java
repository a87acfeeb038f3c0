package protocol;

import dispatch.AckMessage;

/**
 * Closes a session. Handled by the connection, not routed to the session.
 */
public class CloseSessionRequest extends SessionRequest {
    CloseSessionRequest() {
    }

    public CloseSessionRequest(int sessionId) {
        super(sessionId);
    }

    protected AckMessage createResponse() {
        return new CloseSessionResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCloseSession(this);
    }
}
