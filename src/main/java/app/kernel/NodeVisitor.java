/*
 * Callback taking an Attribute2, registered on properties by Entity.addProperty.
 */
package app.kernel;

public interface NodeVisitor {
    public void visit(Attribute2 property);
}
