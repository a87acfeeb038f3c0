/*
 * Request outside any session that carries one server name string; handle routes it to
 * handleNameExchange, and createResponse supplies a NameExchangeResponse for the handler to fill
 * in.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class NameExchangeRequest extends Acknowledgement {
    String serverName;

    NameExchangeRequest() {
    }

    public NameExchangeRequest(String serverName) {
        this.serverName = serverName;
    }

    public String getServerName() {
        return serverName;
    }

    protected AckMessage createResponse() {
        return new NameExchangeResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleNameExchange(this);
    }
}
