/*
 * Runs sockets in blocking mode, starting a SyncListener for each outbound endpoint and a
 * SyncConnector for each listening service.
 */
package com.evvodex.net;

import app.endpoint.NamedServiceConfig;
import app.endpoint.TcpEndpointConfig;
import app.listener.AbstractListener;
import app.listener.SyncListener;
import errors.AbstractConnector;
import errors.SyncConnector;

import com.evvodex.Kernel;
import com.evvodex.net.sf.SocketFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class BlockingNetIOManager extends ConnectionManager {
    AbstractNetworkSubsystem subsystem = null;
    /**
     * Static, so one map is shared by every instance; it stays null unless socket reuse is enabled
     * when the first connection is made.
     */
    static Map socketMap = null;

    protected AbstractListener createConnection(TcpEndpointConfig ei, SocketFactory factory) throws Exception {
        // The network service is looked up on the first connection only, and the reuse setting
        // seen then decides once whether the shared map is created.
        if (subsystem == null) {
            subsystem = (AbstractNetworkSubsystem)Kernel.getInstance().getService("kernel$network");
            if (socketMap == null && subsystem.isEnabled()) {
                socketMap = Collections.synchronizedMap(new HashMap());
            }
        }
        SyncListener listener = new SyncListener(ei, factory, socketMap);
        listener.start();
        return listener;
    }

    protected synchronized AbstractConnector createAcceptor(NamedServiceConfig ei, SocketFactory factory) throws Exception {
        SyncConnector connector = new SyncConnector(ei, factory);
        connector.start();
        return connector;
    }
}
