package protocol;

import dispatch.Acknowledgement;

/**
 * Base of the requests addressed to one session.
 */
public abstract class SessionRequest extends Acknowledgement {
    int sessionId;

    protected SessionRequest() {
    }

    protected SessionRequest(int sessionId) {
        this.sessionId = sessionId;
    }

    public int getSessionId() {
        return sessionId;
    }
}
