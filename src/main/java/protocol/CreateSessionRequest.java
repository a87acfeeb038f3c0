/*
 * Request with no session id, carrying a transacted flag and an ackMode integer; handle routes it
 * to handleCreateSession, and createResponse supplies a CreateSessionResponse in which the handler
 * can set the session id.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class CreateSessionRequest extends Acknowledgement {
    boolean transacted;
    int ackMode;

    CreateSessionRequest() {
    }

    public CreateSessionRequest(boolean transacted, int ackMode) {
        this.transacted = transacted;
        this.ackMode = ackMode;
    }

    public boolean isTransacted() {
        return transacted;
    }

    public int getAckMode() {
        return ackMode;
    }

    protected AckMessage createResponse() {
        return new CreateSessionResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCreateSession(this);
    }
}
