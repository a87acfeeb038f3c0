/*
 * Carries no fields and is not tied to a session; handle calls handleConnectionStop, and the
 * paired response is an empty ConnectionStopResponse.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class ConnectionStopRequest extends Acknowledgement {
    public ConnectionStopRequest() {
    }

    protected AckMessage createResponse() {
        return new ConnectionStopResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleConnectionStop(this);
    }
}
