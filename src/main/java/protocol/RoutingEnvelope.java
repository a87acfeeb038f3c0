/*
 * Session request that carries one JmsMessage together with the producer id to send it through;
 * handle routes it to handleRoutingEnvelope, and createResponse supplies a SendMessageResponse.
 */
package protocol;

import dispatch.AckMessage;

import message.JmsMessage;

/**
 * Carries one message to send; producerId -1 means the message names its destination.
 */
public class RoutingEnvelope extends SessionRequest {
    int producerId;
    JmsMessage message;

    RoutingEnvelope() {
    }

    public RoutingEnvelope(int sessionId, int producerId, JmsMessage message, boolean replyExpected) {
        super(sessionId);
        this.producerId = producerId;
        this.message = message;
        // The reply flag is handed to the inherited setReplyExpected, so this class keeps no field
        // for it.
        setReplyExpected(replyExpected);
    }

    public int getProducerId() {
        return producerId;
    }

    public JmsMessage getMessage() {
        return message;
    }

    protected AckMessage createResponse() {
        return new SendMessageResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleRoutingEnvelope(this);
    }
}
