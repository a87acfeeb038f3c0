/*
 * Serializable name holder; accept passes it to EntityVisitor's NamedNode overload.
 */
package app.visitor;

import java.io.Serializable;

public class NamedNode
        implements Visitable, Serializable {
    String name;

    public NamedNode(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void accept(EntityVisitor v) {
        v.visit(this);
    }
}
