/*
 * Session request carrying one topic destination; handle routes it to handleCreatePublisher, and
 * createResponse supplies a CreatePublisherResponse in which the handler can set a producer id.
 */
package protocol;

import dispatch.AckMessage;

import com.evvodex.jms.TopicDestination;

public class CreatePublisherRequest extends SessionRequest {
    TopicDestination topic;

    CreatePublisherRequest() {
    }

    public CreatePublisherRequest(int sessionId, TopicDestination topic) {
        super(sessionId);
        this.topic = topic;
    }

    public TopicDestination getTopic() {
        return topic;
    }

    protected AckMessage createResponse() {
        return new CreatePublisherResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleCreatePublisher(this);
    }
}
