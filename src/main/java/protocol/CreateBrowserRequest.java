/*
 * Session request carrying a queue destination and a selector string; handle routes it to
 * handleCreateBrowser, and createResponse supplies a CreateBrowserResponse in which the handler
 * can set a browser id.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.QueueDestination;

public class CreateBrowserRequest extends SessionRequest {
    QueueDestination destination;
    String selector;

    /**
     * Leaves the destination and selector null and the session id 0.
     */
    CreateBrowserRequest() {
    }

    public CreateBrowserRequest(int sessionId, QueueDestination destination, String selector) {
        super(sessionId);
        this.destination = destination;
        this.selector = selector;
    }

    public QueueDestination getDestination() {
        return destination;
    }

    public String getSelector() {
        return selector;
    }

    protected AckMessage createResponse() {
        return new CreateBrowserResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCreateBrowser(this);
    }
}
