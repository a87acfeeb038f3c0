package protocol;

import dispatch.AckMessage;

/**
 * delay: how long the sender should pause, in milliseconds.
 */
public class SendMessageResponse extends AckMessage {
    long delay;

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }
}
