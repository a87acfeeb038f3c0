/*
 * Response carrying a client id string, which stays null until setClientId is called.
 */
package protocol;

import dispatch.AckMessage;

public class SetClientIdResponse extends AckMessage {
    String clientId;

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
