/*
 * Callback Entity.removeChild invokes with the parent and the removed child.
 */
package app.kernel;

public interface RemoveChildListener {
    public void beforeRemove(Entity parent, Entity child);
}
