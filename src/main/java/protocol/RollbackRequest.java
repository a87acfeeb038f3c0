/*
 * Session request with no fields of its own; handle routes it to handleRollback, and
 * createResponse supplies an empty RollbackResponse.
 */
package protocol;

import dispatch.AckMessage;

public class RollbackRequest extends SessionRequest {
    RollbackRequest() {
    }

    public RollbackRequest(int sessionId) {
        super(sessionId);
    }

    protected AckMessage createResponse() {
        return new RollbackResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleRollback(this);
    }
}
