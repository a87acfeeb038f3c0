/*
 * Session request that names a consumer and carries an async flag and a timeout, all fixed by the
 * constructor; handle routes it to handleReceive, and createResponse supplies a ReceiveResponse
 * that can hold the message.
 */
package protocol;

import dispatch.AckMessage;

/**
 * async is true for a receive without time limit.
 */
public class ReceiveRequest extends SessionRequest {
    int consumerId;
    boolean async;
    long timeout;

    /**
     * Leaves every field at its default: session id, consumer id and timeout 0, and async false.
     */
    ReceiveRequest() {
    }

    public ReceiveRequest(int sessionId, int consumerId, boolean async, long timeout) {
        super(sessionId);
        this.consumerId = consumerId;
        this.async = async;
        this.timeout = timeout;
    }

    public int getConsumerId() {
        return consumerId;
    }

    public boolean isAsync() {
        return async;
    }

    public long getTimeout() {
        return timeout;
    }

    protected AckMessage createResponse() {
        return new ReceiveResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleReceive(this);
    }
}
