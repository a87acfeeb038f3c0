/*
 * Keeps a tree of entities, each holding a sorted map of Attribute2 properties and a sorted map of
 * child entities keyed by name. addChild sets a child's parent link and removeChild clears it,
 * which lets getNamePath and getDisplayPath walk up to the root. Entity listeners registered on a
 * node are passed on to each child and property added afterwards, and are told of each child add
 * and remove. The map operations synchronize on the entity.
 */
package app.kernel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A named node in a tree of entities, holding properties and child entities.
 */
public class Entity
    implements Serializable {
    String name;
    String displayName;
    boolean active = false;
    /**
     * Transient like the listener fields, so all of these are null after deserialization; the null
     * checks on entityListeners cover that case.
     */
    transient Object userData = null;

    /**
     * Not transient, so serializing any entity also writes its ancestors and everything they hold.
     */
    Entity parent = null;
    EntityMap properties;
    EntityMap children;

    transient AddChildListener addListener;
    transient RemoveChildListener removeListener;
    /**
     * Created lazily by addEntityListener and stays null until then, which is why every user
     * checks it for null first.
     */
    transient ArrayList entityListeners = null;

    /**
     * Both maps are built here, so children and properties are never null for a constructed
     * entity.
     */
    public Entity(String n, String d) {
        name = n;
        displayName = d;
        children = new EntityMap(this);
        properties = new EntityMap(this);
    }

    public Entity(String n) {
        this(n, null);
    }

    protected Entity() {
        this(null, null);
    }

    public void setActive(boolean b) {
        active = b;
    }

    public boolean isActive() {
        return active;
    }

    public void setUserData(Object o) {
        userData = o;
    }

    public Object getUserData() {
        return userData;
    }

    /**
     * Collects names from this node up through its parents, then reverses them so the root comes
     * first. For root, a, b, calling it on b returns {"root","a","b"}, and a detached node returns
     * a one-element array.
     */
    public String[] getNamePath() {
        ArrayList list = new ArrayList();
        Entity temp = this;
        while (temp != null) {
            list.add(temp.getName());
            temp = temp.getParent();
        }
        String[] paths = new String[list.size()];
        int count = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            paths[count] = (String) list.get(i);
            count++;
        }
        return paths;
    }

    /**
     * Same walk as getNamePath but with display names, which are null for nodes made with the
     * one-argument constructor.
     */
    public String[] getDisplayPath() {
        ArrayList list = new ArrayList();
        Entity temp = this;
        while (temp != null) {
            list.add(temp.getDisplayName());
            temp = temp.getParent();
        }
        String[] paths = new String[list.size()];
        int count = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            paths[count] = (String) list.get(i);
            count++;
        }
        return paths;
    }

    public void setName(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String d) {
        displayName = d;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Empties both maps and the listener list in place; the removed children keep their parent
     * links and this node keeps its own parent.
     */
    public void clear() {
        children.clear();
        properties.clear();
        if (entityListeners != null) {
            entityListeners.clear();
        }
    }

    /**
     * Binds the property to this entity, then stores it under the given key, replacing any earlier
     * property that has the same key.
     */
    public synchronized void addProperty(String n, Attribute2 p) {
        p.setEntity(this);
        properties.put(n, p);
        // attach the listeners to the property
        if (entityListeners == null) {
            return;
        }
        ArrayList listeners = entityListeners;
        for (int k = 0; k < listeners.size(); k++) {
            NodeVisitor visitor = (NodeVisitor) listeners.get(k);
            p.addVisitor(visitor); // add the listener to the property
        }
    }

    public synchronized void removeProperty(String n) {
        properties.remove(n);
    }

    public synchronized Attribute2 getProperty(String n) {
        return (Attribute2)properties.get(n);
    }
    /**
     * Returns a shallow clone, so adding or removing keys in it leaves this entity unchanged,
     * while the Attribute2 objects themselves are shared.
     */
    public synchronized Map getProperties() {
        return properties.copy();
    }


    /**
     * addListener sees the child before its parent is set. The child is then stored under its own
     * name, and a child already holding that name is replaced without a remove event. Only after
     * that are this node's listeners added to the child, so events from deeper levels reach them
     * too. childAdded fires last.
     */
    public synchronized void addChild(Entity e) {
        if (addListener != null) {
            addListener.beforeAdd(this, e);
        }
        e.setParent(this);
        children.put(e.getName(), e);

        if (entityListeners != null) {
            ArrayList listeners = entityListeners;
            for (int k = 0; k < listeners.size(); k++) {
                EntityListener listener = (EntityListener) listeners.get(k);
                e.addEntityListener(listener); // add the listener to the child
            }
        }
        fireEntityEvent(true, e);
    }

    /**
     * An unknown name returns without calling the remove listener or firing an event. A removed
     * child keeps its listeners, including those copied from this parent.
     */
    public synchronized void removeChild(String name) {
        Entity child = (Entity)children.remove(name);
        if (child == null) {
            return;
        }
        if (removeListener != null) {
            removeListener.beforeRemove(this, child);
        }

        child.setParent(null);
        fireEntityEvent(false, child);
    }

    public synchronized Entity getChild(String n) {
        return (Entity)children.get(n);
    }

    /**
     * Returns null rather than an empty array when there are no children; otherwise the names come
     * in TreeMap key order.
     */
    public synchronized String[] getChildNames() {
        if (children.size() == 0) {
            return null;
        }
        String[] names = new String[children.size()];
        int n = 0;
        for (Iterator k = children.keySet().iterator(); k.hasNext(); ) {
            names[n++] = (String)k.next();
        }
        return names;
    }

    public synchronized Map getChildren() {
        return children.copy();
    }

    protected void setParent(Entity e) {
        parent = e;
    }

    public Entity getParent() {
        return parent;
    }

    public void setAddListener(AddChildListener l) {
        addListener = l;
    }

    public AddChildListener getAddListener() {
        return addListener;
    }

    public void setRemoveListener(RemoveChildListener l) {
        removeListener = l;
    }

    public RemoveChildListener getRemoveListener() {
        return removeListener;
    }

    /**
     * The list allows duplicates, so the same listener added twice receives each event twice.
     */
    public synchronized void addEntityListener(EntityListener l) {
        if (entityListeners == null) {
            entityListeners = new ArrayList();
        }
        entityListeners.add(l);
    }

    public synchronized void removeEntityListener(EntityListener l) {
        if (entityListeners != null) {
            entityListeners.remove(l);
        }
    }

    /**
     * Called from addChild and removeChild while they hold the lock. addRemove true means
     * childAdded and false means childRemoved, delivered in registration order.
     */
    protected void fireEntityEvent(boolean addRemove, Entity child) {
        if (entityListeners == null) {
            return;
        }
        for (int i = 0; i < entityListeners.size(); i++) {
            EntityListener listener = (EntityListener) entityListeners.get(i);
            if (addRemove) {
                listener.childAdded(this, child);
            } else {
                listener.childRemoved(this, child);
            }
        }
    }

    /**
     * Copies the name, the display name, the active flag and a copy of each property. Children,
     * parent, user data and listeners are not copied. Each copied property is bound to the new
     * entity and keyed by its own getName(), not by its original map key.
     */
    public Entity copy() {
        Entity entity = new Entity(name, displayName);
        entity.active = active;
        entity.properties = new EntityMap(this);

        // copy the properties
        Set c = properties.entrySet();
        Map.Entry entry;
        Attribute2 property;
        for (Iterator k = c.iterator(); k.hasNext(); ) {
            entry = (Map.Entry)k.next();
            property = ((Attribute2)entry.getValue()).copy();
            property.setEntity(entity);
            entity.properties.put(property.getName(), property);
        }
        return entity;
    }

    /**
     * Appends the maps' own toString output, so each child prints through its own toString in
     * turn.
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append("\n");
        b.append("Entity name="); b.append(name); b.append("\n");
        b.append("displayName="); b.append(displayName);
        b.append(properties);
        b.append(children);
        return b.toString();
    }

    /**
     * TreeMap keeps the keys in natural String order; copy returns TreeMap.clone, a shallow copy.
     */
    protected static class EntityMap extends TreeMap {
        private final Entity owner;
        public TreeMap copy() {
            return (TreeMap)clone();
        }
        protected EntityMap(Entity e) {
            owner = e;
        }
    }
}
