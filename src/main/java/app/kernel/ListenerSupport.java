/*
 * Base service that keeps ConnectionListener objects and tells each one, in registration order,
 * that the connection opened or closed. Every method synchronizes on the instance, so another
 * thread that registers during notifyListeners waits for the loop to finish. A listener added
 * twice is notified twice.
 */
package app.kernel;

import com.evvodex.BaseService;
import java.util.ArrayList;
import net.calralio.ConnectionListener;

public abstract class ListenerSupport
    extends BaseService
{
    ArrayList listeners = new ArrayList();

    public synchronized void addListener(ConnectionListener l) {
        listeners.add(l);
    }

    public synchronized void removeListener(ConnectionListener l) {
        listeners.remove(l);
    }

    protected synchronized void clearListeners() {
        listeners.clear();
    }

    public synchronized void notifyListeners(boolean open) {
        for (int i=0; i < listeners.size(); i++) {
            ConnectionListener listener = (ConnectionListener) listeners.get(i);
            if (open == true) {
                listener.onOpen();
            } else {
                listener.onClose();
            }
        }
    }
}
