/*
 * Serializable lease request that carries a reply queue and an administrator flag, stamped with
 * its creation time. isExpired treats it as lapsed once more than LEASE_TIMEOUT_MS, two minutes,
 * has passed since leasedAt. LeaseClient renews every RENEW_INTERVAL_MS, one minute, so a single
 * missed renewal does not expire it.
 */
package app.kernel;

import java.io.Serializable;
import javax.jms.Queue;

public class Lease
    implements Serializable {
    public static final long LEASE_TIMEOUT_MS = 120000;
    public static final long RENEW_INTERVAL_MS = 60000;

    Queue queue;
    boolean administrator;
    transient Object holder = null;
    transient long leasedAt;

    public Lease(Queue queue, boolean administrator) {
        this.queue = queue;
        this.administrator = administrator;
        this.leasedAt = System.currentTimeMillis();
    }

    public Queue getQueue() {
        return queue;
    }

    public void setHolder(Object o) {
        holder = o;
    }

    public Object getHolder() {
        return holder;
    }

    public void setLeasedAt(long l) {
        leasedAt = l;
    }

    public boolean isAdministrator() {
        return administrator;
    }

    /**
     * Strict comparison: with leasedAt 1000 the lease is still valid at now 121000 and expired at
     * 121001. Because leasedAt is transient, a deserialized lease has leasedAt 0 until setLeasedAt
     * is called.
     */
    public boolean isExpired(long now) {
        if (leasedAt + LEASE_TIMEOUT_MS < now) {
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer buffy = new StringBuffer();
        buffy.append("Lease:[");
        buffy.append(administrator ? "administrator" : "non-administrator");
        buffy.append(" listening queue:");
        buffy.append(queue);
        buffy.append("]");

        return buffy.toString();
    }

}
