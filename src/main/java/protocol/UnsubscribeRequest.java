/*
 * Session request that carries one subscription name; handle routes it to handleUnsubscribe, and
 * createResponse supplies an empty UnsubscribeResponse.
 */
package protocol;

import dispatch.AckMessage;

public class UnsubscribeRequest extends SessionRequest {
    String subscriptionName;

    UnsubscribeRequest() {
    }

    public UnsubscribeRequest(int sessionId, String subscriptionName) {
        super(sessionId);
        this.subscriptionName = subscriptionName;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    protected AckMessage createResponse() {
        return new UnsubscribeResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleUnsubscribe(this);
    }
}
