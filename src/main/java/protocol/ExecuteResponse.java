/*
 * Response paired with ExecuteRequest that carries a delay, which reads 0 until setDelay is
 * called.
 */
package protocol;

import dispatch.AckMessage;

public class ExecuteResponse extends AckMessage {
    long delay;

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
