/*
 * Defines the network service contract as paired operations: opening and releasing outbound
 * endpoints, opening and releasing listening services, and scheduling and cancelling bound
 * endpoints. It also holds the connection scheduler, which subclasses install with setScheduler
 * and callers read with getScheduler.
 */
package com.evvodex.net;

import app.endpoint.BoundEndpointConfig;
import app.endpoint.NamedServiceConfig;
import app.endpoint.TcpEndpointConfig;
import connection.ConnectionManager;

import com.evvodex.BaseService;

public abstract class AbstractNetworkSubsystem extends BaseService {
    /**
     * Typed as the imported connection.ConnectionManager, which shadows the same-named class in
     * this package.
     */
    ConnectionManager scheduler;

    /**
     * is sockets reuse enabled
     */
    public abstract boolean isEnabled();

    /**
     * create client socket connection
     */
    public abstract void processRequest(TcpEndpointConfig ei) throws Exception;

    public abstract void releaseRequest(TcpEndpointConfig ei);

    /**
     * open listening socket
     */
    public abstract void processResponse(NamedServiceConfig conf) throws Exception;

    public abstract void releaseResponse(NamedServiceConfig conf);

    /**
     * schedule a message to deliver
     */
    public abstract void processMessage(BoundEndpointConfig con) throws Exception;

    /**
     * cancel a message
     */
    public abstract void cancelMessage(BoundEndpointConfig con);

    public ConnectionManager getScheduler() {
        return scheduler;
    }

    protected void setScheduler(ConnectionManager sm) {
        scheduler = sm;
    }
}
