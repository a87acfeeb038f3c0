/*
 * Serializable name holder; accept passes it to EntityVisitor's NamedTopic overload.
 */
package app.visitor;

import java.io.Serializable;

public class NamedTopic
    implements Visitable, Serializable {
    String name;

    public NamedTopic(String n) {
        name = n;
    }

    public String getName() {
        return name;
    }

    public void accept(EntityVisitor v) {
        v.visit(this);
    }
}
