/*
 * A sorted collection that allows duplicates. Items that compare equal share one Group, and groups
 * sit in the given SortedSet ordered by their first item. The bag is its own iterator, so
 * iterator() resets shared state and two iterations cannot run at once. Iteration walks groups in
 * order and the items within a group in insertion order, and count tracks items, not groups.
 */
package app.core;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.SortedSet;

public class SortedBag extends AbstractCollection implements Iterator {

  SortedSet entries;
  int count;
  Iterator outerIterator = null;
  Group currentGroup = null;
  int groupIndex = 0;

  public SortedBag(SortedSet entries) {
    this.entries = entries;
    count = entries.size();
  }

  public boolean add(Object o) {
    if (o == null)
          throw new NullPointerException();

    if (!(o instanceof Comparable))
          throw new ClassCastException("The object must be Comparable object");

    Group newGroup = new Group((Comparable)o);
    Group existing = null;
    // Finds an existing group by linear scan, matching when Group.compareTo gives 0.
    for (Iterator it = entries.iterator(); it.hasNext(); ) {
      Group group = (Group)it.next();
     if (group.equals(newGroup)) {
       existing = group;
       break;
     }
    }

    if (existing != null) {
      existing.addItem(newGroup.itemAt(0));
      newGroup.clear();
    }
    else {
      entries.add(newGroup);
    }

    count++;

    return true;
  }

  public Object first() {
    Group head = entries.isEmpty() ? null : (Group)entries.first();

    if (head != null) {
      return head.itemAt(0);
    }

    return null;
  }

  public Iterator iterator() {
    outerIterator = entries.iterator();
    currentGroup = null;
    groupIndex = 0;

    return this;
  }

  public int size() {
    return count;
  }

  public boolean hasNext() {
    return outerIterator.hasNext() ||
          (currentGroup != null && groupIndex < currentGroup.itemCount());
  }

  public Object next() {
    Object o = null;

    if (currentGroup == null) { // first time
        currentGroup = (Group)outerIterator.next();
    }

    // For example, groups [a1, a2] and [b1] yield a1, then a2; then, with groupIndex at 2, equal
    // to the item count, the next group gives b1.
    if (groupIndex < currentGroup.itemCount()) {
      o = currentGroup.itemAt(groupIndex++);
    } else {
      currentGroup = (Group)outerIterator.next();
      groupIndex = 0;
      o = currentGroup.itemAt(groupIndex++);
    }

    return o;
  }

  /**
   * Removes the item last returned by next, at groupIndex - 1. A group left empty is dropped from
   * entries, so the next call to next fetches the following group.
   */
  public void remove() {
    if (currentGroup != null) {
      currentGroup.removeAt(--groupIndex);

      if (currentGroup.itemCount() == 0) {
        outerIterator.remove();
        currentGroup = null;
        groupIndex = 0;
      }

      count--;
    }
  }

  private class Group implements Comparable {

    ArrayList items = new ArrayList();

    Group(Comparable o) {
      items.add(o);
    }

    void addItem(Comparable o) {
      items.add(o);
    }

    int itemCount() {
      return items.size();
    }

    Comparable itemAt(int i) {
      return (Comparable)items.get(i);
    }

    void removeAt(int i) {
      items.remove(i);
    }

    void clear() {
      items.clear();
    }

    public boolean equals(Object o) {
      return compareTo(o) == 0;
    }

    public int hashCode() {
      return items.get(0).hashCode();
    }

    /**
     * Groups are ordered by their first item only, so the rest of a group never affects where it
     * sorts.
     */
    public int compareTo(Object o) {
      return ((Comparable)items.get(0)).compareTo( ((Group)o).itemAt(0));
    }
  }

}
