/*
 * Callbacks for creation, removal, update and change notifications, each receiving a NamedEvent.
 */
package app.event;

import java.util.EventListener;

public interface NamedEventListener extends EventListener {
	public void onCreated(NamedEvent event);
	
	public void onRemoved(NamedEvent event);
	
	public void onUpdated(NamedEvent event);
	
	public void onChanged(NamedEvent event);
}
