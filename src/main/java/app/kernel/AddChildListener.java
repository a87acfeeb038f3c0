/*
 * Hook that Entity.addChild calls with parent and child before linking them.
 */
package app.kernel;

public interface AddChildListener {
    public void beforeAdd(Entity parent, Entity child);
}
