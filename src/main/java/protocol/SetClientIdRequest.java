/*
 * Request outside any session that carries one client id string; handle routes it to
 * handleSetClientId, and createResponse supplies a SetClientIdResponse.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class SetClientIdRequest extends Acknowledgement {
    String clientId;

    SetClientIdRequest() {
    }

    public SetClientIdRequest(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    protected AckMessage createResponse() {
        return new SetClientIdResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleSetClientId(this);
    }
}
