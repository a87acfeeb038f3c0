/*
 * Session request carrying one queue destination; handle routes it to handleCreateSender, and
 * createResponse supplies a CreateSenderResponse in which the handler can set a producer id.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.QueueDestination;

public class CreateSenderRequest extends SessionRequest {
    QueueDestination queue;

    CreateSenderRequest() {
    }

    public CreateSenderRequest(int sessionId, QueueDestination queue) {
        super(sessionId);
        this.queue = queue;
    }

    public QueueDestination getQueue() {
        return queue;
    }

    protected AckMessage createResponse() {
        return new CreateSenderResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCreateSender(this);
    }
}
