/*
 * Carries a user name and is not tied to a session; handle calls handleAuthKey, which the base
 * handler refuses, and the paired AuthKeyResponse carries a key.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class AuthKeyRequest extends Acknowledgement {
    String userName;

    AuthKeyRequest() {
    }

    public AuthKeyRequest(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    protected AckMessage createResponse() {
        return new AuthKeyResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleAuthKey(this);
    }
}
