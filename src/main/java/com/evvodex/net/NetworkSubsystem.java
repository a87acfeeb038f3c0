package com.evvodex.net;

import I18N.I18NTools;

import app.core.NullTrackingList;
import app.endpoint.BoundEndpointConfig;
import app.endpoint.NamedServiceConfig;
import app.endpoint.TcpEndpointConfig;
import app.kernel.Entity;
import app.kernel.ListenerSupport;
import app.kernel.RootHolder;
import service.ServiceListener;
import service.ServiceEvent;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import connection.ConnectionScheduler;
import connection.DefaultConnectionManager;
import connection.MulticastConnection;
import net.calralio.ConnectionListener;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;
import org.apache.log4j.Logger;
import subscription.SubscriptionScheduler;

/**
 * Network service. It picks a blocking or non-blocking socket manager from configuration and
 * tracks multicast connections by slot index. It runs periodic stats collection while the manager
 * listener reports open.
 */
public class NetworkSubsystem extends AbstractNetworkSubsystem implements TimerListener {
    static Logger log = Logger.getLogger("net.Subsystem");

    long collectInterval = -1;
    boolean serverSocketReuse = true;
    ListenerSupport kernelManager = null;
    Entity networkEntity;
    boolean started = false;
    SubscriptionScheduler timer = null;
    ConnectionManager socketManager = null;
    NullTrackingList pendingEntries;

    public NetworkSubsystem() {
        pendingEntries = new NullTrackingList();
    }

    /**
     * Moves collection from one interval to another; a value of zero or less means nothing to
     * unschedule or schedule on that side. Does nothing while started is false.
     */
    private void scheduleCollect(long oldInterval, long newInterval) {
        if (!started) return;

        if (oldInterval > 0) {
            timer.unschedule(oldInterval, this);
        }
        if (newInterval > 0) {
            timer.schedule(newInterval, this, true);
        }
    }

    /**
     * Relies on startUp having installed a DefaultConnectionManager as scheduler.
     */
    public void onTimer(TimerEvent evt) {
        ((DefaultConnectionManager) getScheduler()).updateStats();
    }

    public boolean isEnabled() {
        return serverSocketReuse;
    }

    public void processRequest(TcpEndpointConfig ei) throws Exception {
        //connect to remote service
        ei.setBacklog(socketManager.connect(ei));
    }

    public void releaseRequest(TcpEndpointConfig ei) {
        socketManager.disconnect(ei.getBacklog());
    }

    public void processResponse(NamedServiceConfig conf) throws Exception {
        conf.setBacklog(socketManager.accept(conf));
    }

    public void releaseResponse(NamedServiceConfig conf) {
        socketManager.closeAcceptor(conf.getBacklog());
    }

    /**
     * The slot index is stored as the config's backlog so cancelMessage can find the connection
     * again. sendData runs first, so if it throws, nothing is tracked.
     */
    public synchronized void processMessage(BoundEndpointConfig conf) throws Exception {
       MulticastConnection conn = new MulticastConnection(conf);
       conn.sendData(conf.getHandlerFactory());
       int id = pendingEntries.addFillingNull(conn);
       conf.setBacklog(id);
    }

    /**
     * The slot is cleared before stopping, so a second cancel with the same backlog finds null and
     * does nothing.
     */
    public synchronized void cancelMessage(BoundEndpointConfig conf) {
        MulticastConnection conn = (MulticastConnection) pendingEntries.get(conf.getBacklog());
        if (conn != null) {
            pendingEntries.set(conf.getBacklog(),null);
            conn.stop();
            getScheduler().remove(conn);            
        }        
    }

    protected void start(Configuration conf) throws ServiceException {
        if(log.isDebugEnabled()) {
            log.debug(I18NTools.getString("com.evvodex", "LOG.41"));
        }
        configuration = conf;

        timer = (SubscriptionScheduler) Kernel.getInstance().getService("kernel$timer");        

        networkEntity = new Entity("network_entity", "网络");
        RootHolder.getInstance().addChild(networkEntity);

        setScheduler(new DefaultConnectionManager(networkEntity));

        // Any value other than "nonblocking" selects the blocking manager.
        String tcpMode = Configuration.getString("net#tcpmode", "blocking");
        try {
          if (tcpMode.equals("nonblocking")) {
            socketManager = new AsyncNetIOManager();
          }
          else {
            socketManager = new BlockingNetIOManager();
          }
        }
        catch (Exception ex) {

          // Only the exception's text is kept in the ServiceException.
          throw new ServiceException(ex.toString());
        }

        serverSocketReuse = Boolean.valueOf(Configuration.getString("net#serversocketreuse", "true")).booleanValue();
        // Default is 10 * 1000 = 10000 ms; zero or less disables collection.
        collectInterval = Configuration.getLong("net#collectinterval", 10 * 1000);
        if (started && collectInterval > 0) {
            timer.schedule(collectInterval, this, true);
        }

        try {
            // Listener registration waits until the manager service is available. Failures inside
            // the callback are swallowed, leaving collection unscheduled.
            Kernel.getInstance().getService("kernel$mgr", new ServiceListener() {
                public void onAvailable(ServiceEvent evt) {
                    try {
                        kernelManager = (ListenerSupport) Kernel.getInstance().getService("kernel$mgr");
                        kernelManager.addListener(new ConnectionListener() {
                            public void onOpen() {
                                started = true;
                                scheduleCollect(-1, collectInterval);
                            }

                            public void onClose() {
                                // Unschedule before clearing started, because scheduleCollect
                                // returns early once started is false.
                                scheduleCollect(collectInterval, -1);
                                started = false;
                            }
                        });
                    } catch (Exception ignored) {}
                }
            });
        } catch (Exception ex) {
            throw new ServiceException(ex.getMessage());
        }
    }

    protected void stop() throws ServiceException {
        if(log.isDebugEnabled()) {
            log.debug(I18NTools.getString("com.evvodex", "LOG.42"));
        }
        ConnectionScheduler connections = getScheduler();

        //waiting at most 10 seconds
        int maxWait = 0;
        // Waits up to 10 × 1 s for connections to drain, then closes whatever remains.
        while (connections.size() > 0 && maxWait < 10) {
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {/* ignore */}
            maxWait++;
        }
        socketManager.closeAll();
        // After this, process and release calls have no socket manager to use.
        socketManager = null;

        connections.closeAll();

        MulticastConnection conn;
        // Slots emptied by cancelMessage hold null and are skipped.
        for (int i=0;i<pendingEntries.size();i++) {
            conn = (MulticastConnection)pendingEntries.get(i);
            if (conn != null) conn.stop();
        }
        pendingEntries.clear();
                
        networkEntity.clear();

        //spend some waiting time
        if (isEnabled() && Kernel.getInstance().isShuttingDown()) {
            try {
                Thread.sleep(60000);
            } catch (Exception ignored) {}
        }
    }
}
