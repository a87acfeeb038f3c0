/*
 * Keeps objects in a concurrent hash map under int ids handed out by an atomic counter that starts
 * at 0. add draws the next id, while put, get and remove address an id directly, and a null value
 * in put means removal.
 */
package app.core;

import edu.emory.mathcs.backport.java.util.concurrent.ConcurrentHashMap;
import edu.emory.mathcs.backport.java.util.concurrent.atomic.AtomicInteger;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ConcurrentIdMap {
    private Map map;
    private final AtomicInteger nextId = new AtomicInteger();

    public ConcurrentIdMap(int initialCapacity) {
        map = new ConcurrentHashMap(initialCapacity);
    }

    public ConcurrentIdMap(int initialCapacity, int concurrencyLevel) {
        map = new ConcurrentHashMap(initialCapacity, 0.75f, concurrencyLevel);
    }

    public int add(Object o) {
        int todo = nextId.getAndIncrement();

        // A null o still uses up the id drawn above but stores nothing, since the map takes no
        // null values.
        if (o != null)
            map.put(new Integer(todo), o);

        return todo;
    }

    public Object put(int id, Object o) {

        if (o == null)
            return map.remove(new Integer(id));
        else
            return map.put(new Integer(id), o);
    }

    public Object get(int id) {
        return map.get(new Integer(id));
    }

    public Object remove(int id) {
        return map.remove(new Integer(id));
    }

    /**
     * Linear scan that compares by identity (==), not equals. It returns the first matching id in
     * the map's iteration order, or -1 when o is absent.
     */
    public int indexOf(Object o) {
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
           Map.Entry entry = (Map.Entry)it.next();
           if (entry.getValue() == o) {
                return ((Integer)entry.getKey()).intValue();
           }
        }

        return -1;
    }

    public Collection values() {
        return map.values();
    }

    public Set keys() {
        return map.keySet();
    }

    public void clear() {
        map.clear();
    }
}
