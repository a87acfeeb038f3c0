/*
 * Request naming a queue by a plain string, with no session id; handle routes it to
 * handleDeleteDestination, and createResponse supplies an empty DeleteDestinationResponse.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class DeleteDestinationRequest extends Acknowledgement {
    String queueName;

    DeleteDestinationRequest() {
    }

    public DeleteDestinationRequest(String queueName) {
        this.queueName = queueName;
    }

    public String getQueueName() {
        return queueName;
    }

    protected AckMessage createResponse() {
        return new DeleteDestinationResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleDeleteDestination(this);
    }
}
