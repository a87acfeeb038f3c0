/*
 * Session request carrying a queue destination and a selector string; handle routes it to
 * handleCreateReceiver, and createResponse supplies a CreateReceiverResponse in which the handler
 * can set a consumer id.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.QueueDestination;

public class CreateReceiverRequest extends SessionRequest {
    QueueDestination destination;
    String selector;

    /**
     * Leaves the destination and selector null and the session id 0.
     */
    CreateReceiverRequest() {
    }

    public CreateReceiverRequest(int sessionId, QueueDestination destination, String selector) {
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
        return new CreateReceiverResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCreateReceiver(this);
    }
}
