/*
 * Tracks objects as either free or locked, using two concurrent skip-list sets ordered naturally
 * or, in the copying constructor, by the given set's comparator. Objects enter the free set
 * through addFree, move between the sets through lock and unlock, and leave either set through
 * remove, with count covering both sets. lock, unlock and remove are synchronized on this object,
 * so a move and a removal do not interleave; addFree and the read methods are not synchronized.
 */
package app.core;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentSkipListSet;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.Collection;
import java.util.Iterator;
import java.util.SortedSet;

/**
 * Splits objects between a free and a locked sorted set, each object meant to sit in one of them.
 * count grows through addFree and shrinks through remove; it starts at the size of a given set.
 */
public class DoubleConcurrentSet {
    ConcurrentSkipListSet freeSet;
    ConcurrentSkipListSet lockedSet;
    private final AtomicInteger count = new AtomicInteger();

    public DoubleConcurrentSet() {
        freeSet = new ConcurrentSkipListSet();
        lockedSet = new ConcurrentSkipListSet();
    }

    public DoubleConcurrentSet(SortedSet set) {
        freeSet = new ConcurrentSkipListSet(set);
        lockedSet = new ConcurrentSkipListSet();
        count.set(freeSet.size());
    }

    public void addFree(Object o) {
        if (o != null) {
            // add returns false for an element already present, so a duplicate leaves count
            // unchanged.
            if (freeSet.add(o)) {
                count.incrementAndGet();
            }
        }
        else throw new NullPointerException("DoubleConcurrentNavSet doesnot support Null value");
    }

    public synchronized void lock(Object o) {
        if (o != null) {
             if (freeSet.contains(o)) {
                // Moving an object between the sets does not change count.
                lockedSet.add(o);
                freeSet.remove(o);
            }
            else throw new IllegalArgumentException("The object should first be added to free set");
        } else {
            throw new NullPointerException("DoubleConcurrentNavSet doesnot support Null value");
        }
    }

    public synchronized void remove(Object o) {
        if (o != null) {
            // The locked set is tried first. count drops only if o was found in either set, so
            // removing an unknown object changes nothing.
            boolean removed = lockedSet.remove(o);

            if (!removed) {
                removed = freeSet.remove(o);
            }

            if (removed) {
                count.decrementAndGet();
            }
        }
        else throw new NullPointerException("DoubleConcurrentNavSet doesnot support Null value");
    }

    public synchronized void unlock(Object o) {
        if (o != null) {
            if (lockedSet.contains(o)) {
                lockedSet.remove(o);
                freeSet.add(o);
            }
            else throw new IllegalArgumentException("The object should first be locked");
        } else {
            throw new NullPointerException("DoubleConcurrentNavSet doesnot support Null value");
        }
    }

    public Collection getFreeSet() {
        return freeSet;
    }

    public Object firstFree() {
        // Throws NoSuchElementException when no object is free.
        return freeSet.first();
    }

    public Object higherFree(Object o) {
        // Returns the least free object strictly greater than o, or null if there is none.
        // Together with firstFree, this walks the free objects in order.
        return freeSet.higher(o);
    }

    public Collection getLockedSet() {
        return lockedSet;
    }

    public int getCount() {
        return count.get();
    }

    public Iterator freeIterator() {
       return freeSet.iterator();
    }

    public void clear() {
        lockedSet.clear();
        freeSet.clear();
        count.set(0);
    }
}
