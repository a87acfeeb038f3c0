/*
 * Implements every listener callback as a no-op, so subclasses override only the ones they need.
 */
package app.event;

public class NamedEventAdapter implements NamedEventListener {

	public void onCreated(NamedEvent event) {}
	public void onRemoved(NamedEvent event) {}
	public void onUpdated(NamedEvent event) {}
	public void onChanged(NamedEvent event) {}
}
