/*
 * Names a browser to close within a session; handle calls handleCloseBrowser, which by default
 * reaches handleSessionRequest, and the paired response is an empty CloseBrowserResponse.
 */
package protocol;

import dispatch.AckMessage;

public class CloseBrowserRequest extends SessionRequest {
    int browserId;

    CloseBrowserRequest() {
    }

    public CloseBrowserRequest(int sessionId, int browserId) {
        super(sessionId);
        this.browserId = browserId;
    }

    public int getBrowserId() {
        return browserId;
    }

    protected AckMessage createResponse() {
        return new CloseBrowserResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCloseBrowser(this);
    }
}
