package app.kernel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A named, typed value of an Entity. Setting the value calls visit on each attached visitor; the
 * visitors are not serialized with the tree.
 */
public class Attribute2
    implements Serializable {
    String name;
    String displayName;
    String description;
    Class type;
    Object value;
    Object defaultValue;
    Entity entity;
    transient ArrayList visitors;

    public Attribute2(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void setDisplayName(String d) {
        displayName = d;
    }

    public void setDescription(String d) {
        description = d;
    }

    public void setType(Class c) {
        type = c;
    }

    public void setDefaultValue(Object o) {
        defaultValue = o;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object o) {
        value = o;
        ArrayList list;
        synchronized (this) {
            if (visitors == null) {
                return;
            }
            list = (ArrayList) visitors.clone();
        }
        for (int i = 0; i < list.size(); i++) {
            ((NodeVisitor) list.get(i)).visit(this);
        }
    }

    public void setEntity(Entity e) {
        entity = e;
    }

    public Entity getEntity() {
        return entity;
    }

    public synchronized void addVisitor(NodeVisitor v) {
        if (visitors == null) {
            visitors = new ArrayList();
        }
        visitors.add(v);
    }

    /**
     * Attaches the visitor and visits this attribute at once with its current value.
     */
    public void accept(NodeVisitor v) {
        addVisitor(v);
        v.visit(this);
    }

    public synchronized void unaccept(NodeVisitor v) {
        if (visitors != null) {
            visitors.remove(v);
        }
    }

    /**
     * Same name, texts, type and values; no entity and no visitors.
     */
    public Attribute2 copy() {
        Attribute2 a = new Attribute2(name);
        a.displayName = displayName;
        a.description = description;
        a.type = type;
        a.value = value;
        a.defaultValue = defaultValue;
        return a;
    }
}
