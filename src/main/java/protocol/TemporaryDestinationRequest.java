package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

/**
 * Asks for a temporary destination name, for a temporary queue or topic.
 */
public class TemporaryDestinationRequest extends Acknowledgement {
    public TemporaryDestinationRequest() {
    }

    protected AckMessage createResponse() {
        return new TemporaryDestinationResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleTemporaryDestination(this);
    }
}
