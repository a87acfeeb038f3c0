/*
 * An event whose source is a queue subsystem, carrying a name alongside it.
 */
package app.event;

import java.util.EventObject;

import app.queue.QueueSubsystem;

public class NamedEvent extends EventObject {
	String name;
	
	public  NamedEvent(QueueSubsystem source, String name) {
        super(source);
        this.name = name;
	}
	
	public String getName() {
		return name;
	}
}
