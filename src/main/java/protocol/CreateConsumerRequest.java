/*
 * Request naming a queue by a plain string; it carries no session id because it extends
 * Acknowledgement rather than SessionRequest, and handle routes it to handleCreateConsumer.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class CreateConsumerRequest extends Acknowledgement {
    String queueName;

    CreateConsumerRequest() {
    }

    public CreateConsumerRequest(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() {
        return queueName;
    }

    protected AckMessage createResponse() {
        return new CreateConsumerResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCreateConsumer(this);
    }
}
