/*
 * Serializable record of one change in the entity tree: a type code, a path of names, a name and a
 * value. Fields are set in the constructor and read through getters. equals compares the type, the
 * name and the paths element by element, and never looks at the value. toString renders the type
 * label and the name.
 */
package app.kernel;

import java.io.Serializable;

public class ChangeEvent
    implements Serializable {
    /**
     * Type codes for the type field; toString prints a label only for these three.
     */
    public static final int ENTITY_ADD = 0;
    public static final int ENTITY_REMOVE = 1;
    public static final int PROPERTY_CHANGE = 2;

    int type;
    String[] paths;
    String name;
    Object value;

    public ChangeEvent(int t, String[] p, String n, Object v) {
        type = t;
        paths = p;
        name = n;
        value = v;
    }

    public int getType() {
        return type;
    }

    public String[] getPaths() {
        return paths;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (! (o instanceof ChangeEvent)) {
            return false;
        }

        ChangeEvent casted = (ChangeEvent) o;
        if (type != casted.getType()) {
            return false;
        }
        if (type != PROPERTY_CHANGE) {
            return false;
        }
        if (! name.equals(casted.getName())) {
            return false;
        }
        // Paths match when both are null, or when both have the same length and equal strings at
        // each index; {"root","a"} against {"root","b"} fails at index 1.
        String[] thatPaths = casted.getPaths();
        if ( (paths == null && thatPaths != null) ||
            (paths != null && thatPaths == null)) {
            return false;
        }
        if (paths == null) {
            return true;
        }
        if (paths.length != thatPaths.length) {
            return false;
        }
        for (int i = 0; i < paths.length; i++) {
            if (! paths[i].equals(thatPaths[i])) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        StringBuffer b = new StringBuffer();
        // An unknown type code adds no label, so the result is a single space.
        switch (type) {
            case ENTITY_ADD:
                b.append("ENTITY_ADD ");
                b.append(name);
                break;
            case ENTITY_REMOVE:
                b.append("ENTITY_REMOVE ");
                b.append(name);
                break;
            case PROPERTY_CHANGE:
                b.append("PROPERTY_CHANGE ");
                b.append(name);
                break;
        }

        b.append(" ");
        return b.toString();
    }
}
