package auth;

/**
 * The login of one connection: its user, client ID, kind ("JMS" or "DURABLE") and the counter of
 * what the connection holds against the limits of the user's resource group.
 */
public class ConnectionContext {

    private final SessionContext session;
    private final String subscriptionType;
    private final Counters counters;
    private String clientId;

    ConnectionContext(String userName, String subscriptionType, int[] limits) {
        this.session = new SessionContext(userName);
        this.subscriptionType = subscriptionType;
        this.counters = new Counters(limits);
    }

    public SessionContext getSession() {
        return session;
    }

    public String getUserName() {
        return session.getUserName();
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public Counters getCounters() {
        return counters;
    }

    /**
     * Sessions, temporary queues, producers and consumers of the connection, in the order of
     * AuthManager.LIMITS; a limit of 0 or less (or none) leaves that count free.
     */
    public static class Counters {

        private final int[] limits;
        private final int[] counts = new int[4];

        Counters(int[] limits) {
            this.limits = limits;
        }

        private synchronized void increment(int i) throws ResourceLimitException {
            if (limits != null && limits[i] > 0 && counts[i] >= limits[i])
                throw new ResourceLimitException("limit " + AuthManager.LIMITS[i] + "=" + limits[i] + " reached");
            counts[i]++;
        }

        private synchronized void decrement(int i) {
            counts[i]--;
        }

        public void incrementSessions() throws ResourceLimitException {
            increment(0);
        }

        public void decrementSessions() {
            decrement(0);
        }

        public void incrementTemporaryQueues() throws ResourceLimitException {
            increment(1);
        }

        public void decrementTemporaryQueues() {
            decrement(1);
        }

        public void incrementProducers() throws ResourceLimitException {
            increment(2);
        }

        public void decrementProducers() {
            decrement(2);
        }

        /** Counts one more consumer, refused past the limit. */
        public void checkLimit() throws ResourceLimitException {
            increment(3);
        }

        /** Counts one consumer less. */
        public void close() {
            decrement(3);
        }
    }
}
