/*
 * Timer listener that expires its queue's messages on each timer event and ignores any
 * QueueOperationException, such as the one a stopped TransactionalQueue throws. Its id stays -1
 * until setId is called.
 */
package app.queue;

import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;

public final class QueueExpiryTimer implements TimerListener {
    transient BaseQueue queue;
    long id;

    QueueExpiryTimer(BaseQueue queue) {
        this.id = -1L;
        this.queue = queue;
    }

    public BaseQueue getQueue() {
        return queue;
    }

    public long getId() {
        return this.id;
    }

    public void setId(long l) {
        id = l;
    }

    public void onTimer(TimerEvent evt) {
        // expiry failures are ignored
        try {
            queue.expireMessages();
        } catch (QueueOperationException e) {
        }
    }

}
