/*
 * Event sent from a routing ConnectionManager that carries one RoutingConnection, read back
 * through getInfo.
 */
package net.zaltato;

import java.util.EventObject;

import routing.ConnectionManager;
import routing.RoutingConnection;

/**
 * 连接，事件
 */
public class ConnectionInfoEvent extends EventObject
{
    RoutingConnection info;

    public ConnectionInfoEvent(ConnectionManager source, RoutingConnection info)
    {
        super(source);

        this.info = info;
    }

    public RoutingConnection getInfo()
    {
        return info;
    }
}
