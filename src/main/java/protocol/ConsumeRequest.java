/*
 * Asks a session to consume from a topic destination, with a selector string and a noLocal flag.
 * handle calls handleConsume, which by default falls through to handleSessionRequest, and the
 * paired response is ConsumeResponse.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.TopicDestination;

public class ConsumeRequest extends SessionRequest {
    TopicDestination destination;
    String selector;
    boolean noLocal;

    ConsumeRequest() {
    }

    /**
     * Stores each argument as given, with no null or empty checks, so a null destination or
     * selector reaches the handler unchanged.
     */
    public ConsumeRequest(int sessionId, TopicDestination destination, String selector, boolean noLocal) {
        super(sessionId);
        this.destination = destination;
        this.selector = selector;
        this.noLocal = noLocal;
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

    protected AckMessage createResponse() {
        return new ConsumeResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleConsume(this);
    }
}
