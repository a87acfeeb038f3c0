package protocol;

import dispatch.AckMessage;

/**
 * Commits a transacted session. Each body is a byte[]: the producer id, then JmsMessage.writeTo.
 */
public class ExecuteRequest extends SessionRequest {
    Object[] bodies;

    ExecuteRequest() {
    }

    public ExecuteRequest(int sessionId) {
        super(sessionId);
    }

    public Object[] getBodies() {
        return bodies;
    }

    public void setBodies(Object[] bodies) {
        this.bodies = bodies;
    }

    protected AckMessage createResponse() {
        return new ExecuteResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleExecute(this);
    }
}
