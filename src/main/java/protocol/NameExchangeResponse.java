/*
 * Response to NameExchangeRequest that carries a server name, an authRequired flag and a timeout;
 * until they are set these read null, false and 0.
 */
package protocol;

import dispatch.AckMessage;

public class NameExchangeResponse extends AckMessage {
    String serverName;
    boolean authRequired;
    long timeout;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public boolean isAuthRequired() {
        return authRequired;
    }

    public void setAuthRequired(boolean authRequired) {
        this.authRequired = authRequired;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }
}
