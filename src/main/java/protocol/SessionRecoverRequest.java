/*
 * Session request with no fields of its own; handle routes it to handleSessionRecover, and
 * createResponse supplies an empty SessionRecoverResponse.
 */
package protocol;

import dispatch.AckMessage;

public class SessionRecoverRequest extends SessionRequest {
    SessionRecoverRequest() {
    }

    public SessionRecoverRequest(int sessionId) {
        super(sessionId);
    }

    protected AckMessage createResponse() {
        return new SessionRecoverResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleSessionRecover(this);
    }
}
