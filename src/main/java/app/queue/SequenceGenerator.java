package app.queue;

import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicLong;

/*
	Simple(!) sequence generator starting at the current
	time in milliseconds.
*/
public class SequenceGenerator
{
    /**
     * The first id equals the creation time in milliseconds. getAndIncrement keeps concurrent
     * callers unique.
     */
    private final AtomicLong counter = new AtomicLong(System.currentTimeMillis());

    public long nextId()
    {
    	return counter.getAndIncrement();
    }
}
