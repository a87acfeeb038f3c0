/*
 * Response carrying a session id, which reads 0 until setSessionId is called.
 */
package protocol;

import dispatch.AckMessage;

public class CreateSessionResponse extends AckMessage {
    int sessionId;

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
