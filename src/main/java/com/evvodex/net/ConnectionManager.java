/*
 * Tracks outbound listeners and listening acceptors in two slot lists and returns each new entry's
 * slot index, which the caller keeps and later passes back to disconnect or closeAcceptor.
 * Subclasses decide how a listener or acceptor is built; this class resolves the socket factory,
 * records the result and tears entries down. Its public operations are synchronized on the
 * instance.
 */
package com.evvodex.net;

import app.core.NullTrackingList;
import app.endpoint.NamedServiceConfig;
import app.endpoint.TcpEndpointConfig;
import app.listener.AbstractListener;
import errors.AbstractConnector;

import com.evvodex.net.sf.SocketFactory;

import java.util.HashMap;

public abstract class ConnectionManager {
    NullTrackingList activeConnections;
    NullTrackingList activeAcceptors;
    HashMap factoryCache;

    public ConnectionManager() {
        activeConnections = new NullTrackingList();
        activeAcceptors = new NullTrackingList();
        factoryCache = new HashMap();
    }

    /**
     * The endpoint name is used as a class name: the factory is created by reflection on first use
     * and cached, so later endpoints with the same name share one instance. It is not synchronized
     * itself, but its callers are.
     */
    private SocketFactory getSocketFactory(String sfName) throws Exception {
        //factory class
        SocketFactory factory = (SocketFactory) factoryCache.get(sfName);
        if (factory == null) {
            // Throws if the class is missing or cannot be instantiated with a no-argument
            // constructor, and nothing is cached then.
            factory = (SocketFactory) Class.forName(sfName).newInstance();
            factoryCache.put(sfName, factory);
        }
        return factory;
    }

    //connect to remote service
    public synchronized int connect(TcpEndpointConfig ei) throws Exception {
        //get the socket factory instance
        SocketFactory factory = getSocketFactory(ei.getName());
        AbstractListener listener = createConnection(ei, factory);
        return activeConnections.addFillingNull(listener);
    }

    protected abstract AbstractListener createConnection(TcpEndpointConfig ei, SocketFactory factory) throws Exception;

    public synchronized void disconnect(int backlog) {
        AbstractListener listener = (AbstractListener) activeConnections.get(backlog);
        if (listener != null) {
            // The slot is cleared rather than removed so other indices keep their entries, and an
            // already-empty slot makes a repeated call a no-op.
            activeConnections.set(backlog, null);
            listener.stop();
        }
    }

    //start local connector to accept incoming connections
    public synchronized int accept(NamedServiceConfig ei) throws Exception {
        //get the socket factory instance
        SocketFactory factory = getSocketFactory(ei.getName());

        AbstractConnector connector = createAcceptor(ei, factory);
        return activeAcceptors.addFillingNull(connector);
    }

    protected abstract AbstractConnector createAcceptor(NamedServiceConfig ei, SocketFactory factory) throws Exception;

    public synchronized void closeAcceptor(int backlog) {
        AbstractConnector connector = (AbstractConnector) activeAcceptors.get(backlog);
        if (connector != null) {
            activeAcceptors.set(backlog, null);
            connector.disconnect();
        }
    }

    public synchronized void closeAll() {
        for (int i = 0; i < activeConnections.size(); i++) {
            AbstractListener listener = (AbstractListener) activeConnections.get(i);
            if (listener != null) listener.stop();
        }
        activeConnections.clear();
        for (int i = 0; i < activeAcceptors.size(); i++) {
            AbstractConnector connector = (AbstractConnector) activeAcceptors.get(i);
            if (connector != null) connector.disconnect();
        }
        activeAcceptors.clear();
        // Clearing the cache means factories are instantiated again on the next connect or accept.
        factoryCache.clear();
    }
}
