/*
 * Carries a Serializable credential and no session id; handle calls handleAuth, which the base
 * handler answers as unsupported, and the paired response is an empty AuthResponse.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

import java.io.Serializable;

public class AuthRequest extends Acknowledgement {
    Serializable credential;

    AuthRequest() {
    }

    public AuthRequest(Serializable credential) {
        this.credential = credential;
    }

    public Serializable getCredential() {
        return credential;
    }

    protected AckMessage createResponse() {
        return new AuthResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleAuth(this);
    }
}
