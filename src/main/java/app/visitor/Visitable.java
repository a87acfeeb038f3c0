/*
 * Implemented by named objects that call back their matching EntityVisitor overload.
 */
package app.visitor;

public interface Visitable {
    public void accept(EntityVisitor v);
}
