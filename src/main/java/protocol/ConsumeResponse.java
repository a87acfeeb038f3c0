/*
 * Response that carries one consumer id, which reads 0 until setConsumerId is called.
 */
package protocol;

import dispatch.AckMessage;

public class ConsumeResponse extends AckMessage {
    int consumerId;

    public int getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(int consumerId) {
        this.consumerId = consumerId;
    }
}
