package dispatch;

import codec.EncodedMessage;
import protocol.AbstractRequestHandler;

import javax.jms.JMSException;

/**
 * Base of the requests. The response is made on first use and carries this request's id and the
 * PacketHandler the request arrived on.
 */
public abstract class Acknowledgement extends EncodedMessage {
    boolean replyExpected = true;
    transient PacketHandler packetHandler;
    transient AckMessage response;

    public boolean isReplyRequired() {
        return replyExpected;
    }

    public void setReplyExpected(boolean replyExpected) {
        this.replyExpected = replyExpected;
    }

    /**
     * The connection slot the request is routed to; 0 is the connection itself.
     */
    public int getSinkIndex() {
        return 0;
    }

    public void setPacketHandler(PacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }

    public AckMessage getResponse() {
        if (response == null) {
            response = createResponse();
            response.setRequestId(getRequestId());
            response.packetHandler = packetHandler;
        }
        return response;
    }

    /**
     * Answers a request that is not carried out with a failure, so its sender does not wait.
     */
    public void refuse(String reason) {
        if (isReplyRequired()) {
            AckMessage response = getResponse();
            response.setSuccess(false);
            response.setException(new JMSException(reason));
            response.send();
        }
    }

    protected abstract AckMessage createResponse();

    public abstract void handle(AbstractRequestHandler handler);
}
