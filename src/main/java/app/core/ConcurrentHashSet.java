/*
 * Backs a set with a concurrent hash map whose keys are the elements and whose values are all one
 * shared marker object, so each set operation is a call on the map's keys.
 */
package app.core;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Set;

/**
 *
 *  A implementation of a thread safe Set.
 *
 */
public class ConcurrentHashSet extends AbstractSet implements Set {
    private ConcurrentHashMap map;
    private static final Object PRESENT = new Object();

    public ConcurrentHashSet() {
        map = new ConcurrentHashMap();
    }

    public ConcurrentHashSet(int init, float loadfactor, int concurrency) {
        map = new ConcurrentHashMap(init, loadfactor, concurrency);
    }

    public ConcurrentHashSet(int init) {
        map = new ConcurrentHashMap(init);
    }


    public Iterator iterator() {
        return map.keySet().iterator();
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public boolean contains(Object o) {
        return map.containsKey(o);
    }

    public boolean add(Object o) {
        // put returns the previous value, so null means the element was not there before and the
        // set changed.
        return map.put(o, PRESENT)==null;
    }

    public boolean remove(Object o) {
        // The old value is the marker only when the element was present, so this is true exactly
        // when something was removed.
        return map.remove(o)==PRESENT;
    }

    public void clear() {
        map.clear();
    }
}
