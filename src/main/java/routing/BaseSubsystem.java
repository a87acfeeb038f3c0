package routing;

import java.util.ArrayList;
import java.util.HashMap;

import com.evvodex.BaseService;

import net.zaltato.ConnectionMessageEvent;
import net.zaltato.ConnectionStateListener;

/**
 * The routing service's table of route targets, keyed by host, and the listeners told when a
 * destination becomes reachable ("destinationActivated": onConnected, then onReceived) or
 * unreachable ("destinationDeactivated": onDisconnected, then onClosed).
 */
public abstract class BaseSubsystem
    extends BaseService
{
    private HashMap targets = new HashMap();
    private ArrayList listeners = new ArrayList();

    public synchronized RouteTarget[] getRouteTargets()
    {
        return (RouteTarget[])targets.values().toArray(new RouteTarget[targets.size()]);
    }

    public synchronized RouteTarget getRouteTarget(String host)
    {
        return (RouteTarget)targets.get(host);
    }

    protected synchronized void addRouteTarget(RouteTarget target)
    {
        targets.put(target.getHost(), target);
    }

    protected synchronized void removeRouteTarget(RouteTarget target)
    {
        targets.remove(target.getHost());
    }

    public synchronized void addConnectionListener(ConnectionStateListener listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeConnectionListener(ConnectionStateListener listener)
    {
        listeners.remove(listener);
    }

    void fireEvent(String type, ConnectionMessageEvent event)
    {
        ConnectionStateListener[] ls;
        synchronized (this)
        {
            ls = (ConnectionStateListener[])listeners.toArray(new ConnectionStateListener[listeners.size()]);
        }
        for (int i=0; i<ls.length; i++)
        {
            if (type.equals("destinationActivated"))
            {
                ls[i].onConnected(event);
                ls[i].onReceived(event);
            }
            else if (type.equals("destinationDeactivated"))
            {
                ls[i].onDisconnected(event);
                ls[i].onClosed(event);
            }
        }
    }

    protected synchronized void stopRouting()
    {
        targets.clear();
    }

    /**
     * Drops the listeners and closes every routing link (their keepalive timers and the senders
     * they hold go with them) without firing events.
     */
    protected synchronized void releaseResources()
    {
        listeners.clear();
        RoutingSubsystem.getRouteTable().closeAll();
    }
}
