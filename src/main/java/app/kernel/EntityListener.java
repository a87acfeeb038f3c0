/*
 * Told by Entity.fireEntityEvent after a child is added or removed.
 */
package app.kernel;

public interface EntityListener {
    public void childAdded(Entity parent, Entity child);
    public void childRemoved(Entity parent, Entity child);
}
