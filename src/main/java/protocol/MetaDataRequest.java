/*
 * Request with no arguments; handle routes it to handleMetaData, and createResponse supplies a
 * MetaDataResponse for the handler to fill in.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class MetaDataRequest extends Acknowledgement {
    public MetaDataRequest() {
    }

    protected AckMessage createResponse() {
        return new MetaDataResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleMetaData(this);
    }
}
