/*
 * Callback receiving a ConnectionEvent whenever the connection changes; null means disconnected.
 */
package event;

import java.util.EventListener;

public interface ConnectionListener extends EventListener {
    public void connectionChanged(ConnectionEvent e);
}
