package throttle;

public abstract class ThrottleStats {

    //-------------------------------------------------------------------------
    //------------------ Protected instance variables -------------------------
    //-------------------------------------------------------------------------
    protected int active = 0;
    protected int queueSize = 0;
    /**
     * Volatile so the unsynchronized getDelay sees the latest computed value.
     */
    protected volatile long delay = 0L;
    protected long  sentTotal = 0L;	// used for cadence algorithm
    protected long  sentCount = 0L;		// used for cadence algorithm
    protected long receivedTotal = 0L;  // used for cadence algorithm
    protected long receivedCount = 0L;	// used for cadence algorithm
    protected long  startTime = 0;	// used for cadence algorithm

    //-------------------------------------------------------------------------
    //------------------ Public interface -------------------------------------
    //-------------------------------------------------------------------------


    /**
     * Set the current queue depth
     */
    public synchronized void setQueueSize(int queueDepth) {
	queueSize = queueDepth;
    }

    /**
     * Set the number of active consumers. The counters are reset when it drops
     * to zero and restarted when it becomes non-zero.
     */
    public synchronized void setActive(int activeConsumers) {
	if (activeConsumers == 0) {
	    sentTotal = 0L;	
	    sentCount = 0L;	
	    receivedTotal = 0L; 
	    receivedCount = 0L;
	    startTime = 0L;
	} else if (active==0 && activeConsumers > 0) {
	    startTime = System.currentTimeMillis();
	    // On the first activation, the messages already queued count as sent, one size unit each.
	    // A depth of 40 gives sentTotal 40 and sentCount 40.
	    sentTotal = queueSize;
	    sentCount = queueSize;
	}
	// A change between two non-zero counts keeps the existing counters and start time.
	active = activeConsumers;
    }
    

    public synchronized void recordReceived(int size) {
	// Ignored while startTime is 0, before any consumer has become active.
	if (startTime!=0) {
	    receivedTotal+=size;
	    receivedCount++;
	}
    }

    public synchronized void recordSent(int size) {
	if (startTime!=0) {
	    sentTotal+=size;
	    sentCount++;
	}
    }

    public long getDelay() {
	return delay;
    }

    /**
     * Compute the delay to apply before the next send.
     * @return computed delay.
     */
    public abstract long computeDelay();
}
