/*
 * Carries no fields and is not tied to a session; handle calls handleConnectionStart, and the
 * paired response is an empty ConnectionStartResponse.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class ConnectionStartRequest extends Acknowledgement {
    public ConnectionStartRequest() {
    }

    protected AckMessage createResponse() {
        return new ConnectionStartResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleConnectionStart(this);
    }
}
