/*
 * Carries no fields; handle calls handleClientId, and the paired ClientIdResponse carries the id
 * string back.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class ClientIdRequest extends Acknowledgement {
    public ClientIdRequest() {
    }

    protected AckMessage createResponse() {
        return new ClientIdResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleClientId(this);
    }
}
