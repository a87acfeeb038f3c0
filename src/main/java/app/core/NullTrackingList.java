package app.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

/**
 * A ArrayList which is good at tracking empty slots in the list.
 *
 */
public class NullTrackingList extends ArrayList {
    /**
     * Invariant: holds the Integer index of every null slot and no others. Integer compares by
     * value, so new instances find stored ones.
     */
    HashSet nullIndexes = new HashSet();

  
    /**
     * add an element.
     *
     * @param element obj
     * @return in which slot the element exists
     */
    public int addFillingNull(Object element) {
        // With no recorded null slots the element is appended. Otherwise it fills whichever null
        // slot the HashSet iterates first, not necessarily the lowest. A null element leaves that
        // slot recorded.
        int ret = -1;

        if (nullIndexes.isEmpty()) {
            ret = this.size();
            this.add(element);
            if (element == null) {
                nullIndexes.add(new Integer(ret));
            }

        } else {
            for (Iterator iterator = nullIndexes.iterator(); iterator.hasNext();) {
                ret = ((Integer)iterator.next()).intValue();
                if (element != null) {
                    iterator.remove();
                }
                // Goes through the overriding set, which also updates nullIndexes.
                this.set(ret, element);
                break;
            }
        }
        return ret;
    }

    /**
     * set the element at the given slot
     *
     * @param index
     * @param element
     * @return
     */
    public Object set(int index, Object element) {
        if (element == null) {
            nullIndexes.add(new Integer(index));
        } else {
            if (nullIndexes.contains(new Integer(index))) {
                nullIndexes.remove(new Integer(index));
            }
        }
        return super.set(index, element);
    }

    /**
     * add an element at the end of the list
     *
     * @param element
     * @return
     */
    public boolean add(Object element) {
        boolean ret = super.add(element);
        if (ret && element == null) {
            nullIndexes.add(new Integer(this.size() - 1));
        }
        return ret;
    }

   /**
    * add an elment at the given slot, the slot and all the following elements
    * would be moved backward
     *
    * @param index
    * @param element
    */
    public void add(int index, Object element) {
        // Later elements shift right, so every index from here to the end is rescanned.
        super.add(index, element);
        updateNullIndexes(index);
    }

    /**
     * remove the element in the given slot, all the following elements
     * would be moved forward
     *
     * @param index
     * @return removed item
     */
    public Object remove(int index) {
        Object obj = super.remove(index);
        // Elements shift left. The rescan fixes their indexes, and the old last index is dropped
        // below. Example: size 5, null at 4, remove(1) leaves the null at 3.
        updateNullIndexes(index);

        return obj;
    }


    /**
     * remove the provided element from the list
     *
     * @param element - the element to be removed from the list
     * @return Boolean - true if the element was removed from the list
     *
     */
    public boolean remove(Object element) {
        boolean isRemove = super.remove(element);
        if (isRemove) {
            // The removed position is unknown, so the whole list is rescanned.
            updateNullIndexes(0); // update anyway
        }

        return isRemove;
    }

    /**
     * Clears all elements in the list
     *
     */
    public void clear() {
        super.clear();
        nullIndexes.clear();
    }

    /**
     * Not implemented
     * @param col
     * @return
     */
    public boolean addAll(Collection col) {
        // Rejected so every insertion goes through a tracked path.
        throw new UnsupportedOperationException("This method is not implemented");
    }

    /**
     * Not implemented
     *
     * @param index
     * @param col
     * @return
     */
    public boolean addAll(int index, Collection col)  {
        throw new UnsupportedOperationException("This method is not implemented");
    }

    private void updateNullIndexes(int index) {

        for (int i=index; i<this.size(); i++) {
            if (this.get(i) == null) {
                nullIndexes.add(new Integer(i));
            } else {
                if (nullIndexes.contains(new Integer(i))) {
                    nullIndexes.remove(new Integer(i));
                }
            }
        }


        // drop the index that fell out of range after a removal
        if (nullIndexes.contains(new Integer(this.size())) ) {
            nullIndexes.remove(new Integer(this.size()));
        }
    }
}
