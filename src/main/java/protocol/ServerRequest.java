package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

import message.JmsMessage;

/**
 * Server to client: a message for the consumer in slot consumerIndex of the session in
 * connection slot sinkIndex.
 */
public class ServerRequest extends Acknowledgement {
    int sinkIndex;
    int consumerIndex;
    JmsMessage message;

    ServerRequest() {
    }

    public ServerRequest(int sinkIndex, int consumerIndex, JmsMessage message) {
        this.sinkIndex = sinkIndex;
        this.consumerIndex = consumerIndex;
        this.message = message;
    }

    public int getConsumerIndex() {
        return consumerIndex;
    }

    public JmsMessage getMessage() {
        return message;
    }

    public int getSinkIndex() {
        return sinkIndex;
    }

    protected AckMessage createResponse() {
        return new AckMessage();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleServerRequest(this);
    }
}
