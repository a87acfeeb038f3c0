/*
 * Session request that carries a topic destination, a selector string, a noLocal flag and a
 * subscription name, all fixed by the constructor with no setters; handle routes it to
 * handleDurableSubscribe, and createResponse supplies a DurableSubscribeResponse in which the
 * handler can set a consumer id.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.TopicDestination;

public class DurableSubscribeRequest extends SessionRequest {
    TopicDestination destination;
    String selector;
    boolean noLocal;
    String subscriptionName;

    /**
     * Leaves the destination, selector and subscription name null, noLocal false and the session
     * id 0.
     */
    DurableSubscribeRequest() {
    }

    public DurableSubscribeRequest(int sessionId, TopicDestination destination, String selector, boolean noLocal, String subscriptionName) {
        super(sessionId);
        this.destination = destination;
        this.selector = selector;
        this.noLocal = noLocal;
        this.subscriptionName = subscriptionName;
    }

    public TopicDestination getDestination() {
        return destination;
    }

    public String getSelector() {
        return selector;
    }

    public boolean isNoLocal() {
        return noLocal;
    }

    public String getSubscriptionName() {
        return subscriptionName;
    }

    protected AckMessage createResponse() {
        return new DurableSubscribeResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleDurableSubscribe(this);
    }
}
