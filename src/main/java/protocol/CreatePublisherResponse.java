/*
 * Response carrying a producer id, which reads 0 until setProducerId is called.
 */
package protocol;

import dispatch.AckMessage;

public class CreatePublisherResponse extends AckMessage {
    int producerId;

    public int getProducerId() {
        return producerId;
    }

    public void setProducerId(int producerId) {
        this.producerId = producerId;
    }
}
