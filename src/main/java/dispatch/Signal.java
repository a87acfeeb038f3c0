package dispatch;

import protocol.AbstractRequestHandler;

/**
 * A one-way request: no response is made or expected.
 */
public abstract class Signal extends Acknowledgement {
    protected Signal() {
        setReplyExpected(false);
    }

    protected AckMessage createResponse() {
        return null;
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleSignal(this);
    }
}
