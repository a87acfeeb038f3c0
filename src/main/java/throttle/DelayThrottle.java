package throttle;

/**
 * The DelayThrottle computes an inter-message interval for the entry into
 * a queue.
 */

public class DelayThrottle extends ThrottleStats {
    //-------------------------------------------------------------------------
    //------------------ Private instance variables ---------------------------
    //-------------------------------------------------------------------------
    private static final long maxDelay = 5000;
    boolean backingOff = false;
    long backoff = 0L;
    int threshold;
    //-------------------------------------------------------------------------
    //------------------ Constructors -----------------------------------------
    //-------------------------------------------------------------------------
    public DelayThrottle(int threshold) {
	this.threshold = threshold;
    }

    //-------------------------------------------------------------------------
    //------------------ Public interface -------------------------------------
    //-------------------------------------------------------------------------
    /**
     * Delay = difference of the per-message times of receiving and sending,
     * scaled by the average send size plus the messages above the threshold.
     * While nothing has been received yet the delay grows by 10 on each call.
     * The delay is capped at maxDelay.
     */
    public synchronized long computeDelay() {
	// With no consumers, or a depth at or below threshold, there is no throttling and the backoff
	// restarts.
	if (active==0||queueSize <= threshold) {
	    backingOff = false;
	    delay = 0;
	    return delay;
	}
	// Nothing received yet: the delay grows linearly by 10, 20, 30 ms and so on, reaching the 5000
	// ms cap after 500 calls.
	if (receivedTotal == 0) {
	    if (backingOff) {
		backoff += 10L;
	    } else {
		backoff = 10L;
	    }
	    delay = Math.min(maxDelay, backoff);
	    backingOff = true;
	    return delay;
	} 
	if (startTime!=0) {
	    backingOff = false;
	    int extraMsgs = (queueSize - threshold);
	    // Unweighted by when the actions which updated the counters occurred.
	    long timeSoFar = System.currentTimeMillis() - startTime;
	    // Totals are sums of recorded sizes. Example: 1000 ms elapsed, sentTotal 100 over
	    // sentCount 10 sends, receivedTotal 50 give 10 and 20-10=10. With 5 extra messages the
	    // delay is 10*10 + 10*5 = 150 ms.
	    double rateDelayRecvr = (((double)(timeSoFar))/sentTotal);
	    double rateDelayTotal = (((double)(timeSoFar))/receivedTotal) - rateDelayRecvr;
	    delay = Math.min(maxDelay, 
			     Math.max(
				      0, 
				      (  
				       (long)(rateDelayTotal * (sentTotal/Math.max(sentCount, 1)))
				       + (long)(rateDelayTotal * extraMsgs)
				       )
				      )
			     );
	}
	return delay;

    }
}
