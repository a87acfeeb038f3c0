/*
 * Base visitor with empty overloads; subclasses override only the named types they handle.
 */
package app.visitor;

public class EntityVisitor {
    public void visit(NamedTopic named) {
    }

    public void visit(NamedProducer named) {
    }

    public void visit(NamedSession named) {
    }

    public void visit(NamedNode named) {
    }
}
