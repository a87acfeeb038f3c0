/*
 * Names a browser by id within a session; handle calls handleBrowse, which by default reaches
 * handleSessionRequest, and the paired BrowseResponse carries one message back.
 */
package protocol;

import dispatch.AckMessage;

public class BrowseRequest extends SessionRequest {
    int browserId;

    BrowseRequest() {
    }

    public BrowseRequest(int sessionId, int browserId) {
        super(sessionId);
        this.browserId = browserId;
    }

    public int getBrowserId() {
        return browserId;
    }

    protected AckMessage createResponse() {
        return new BrowseResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleBrowse(this);
    }
}
