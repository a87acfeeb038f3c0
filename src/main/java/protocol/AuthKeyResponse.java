/*
 * Carries a single Serializable key through a plain getter and setter.
 */
package protocol;

import dispatch.AckMessage;

import java.io.Serializable;

public class AuthKeyResponse extends AckMessage {
    Serializable key;

    public Serializable getKey() {
        return key;
    }

    public void setKey(Serializable key) {
        this.key = key;
    }
}
