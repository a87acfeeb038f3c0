package protocol;

import dispatch.AckMessage;

/**
 * Installs a listener: windowSize is the session's connection slot, windowCount the consumer's
 * slot in the session, the two numbers a ServerRequest carries back.
 */
public class SetListenerRequest extends SessionRequest {
    int consumerId;
    int windowSize;
    int windowCount;

    SetListenerRequest() {
    }

    public SetListenerRequest(int sessionId, int consumerId, int windowSize, int windowCount) {
        super(sessionId);
        this.consumerId = consumerId;
        this.windowSize = windowSize;
        this.windowCount = windowCount;
    }

    public int getConsumerId() {
        return consumerId;
    }

    public int getWindowSize() {
        return windowSize;
    }

    public int getWindowCount() {
        return windowCount;
    }

    protected AckMessage createResponse() {
        return new SetPrefetchResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleSetListener(this);
    }
}
