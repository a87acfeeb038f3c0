/*
 * Links this server instance to its peers and keeps the route table and queue aliases current.
 * start() reads the "routing#..." configuration and looks up the thread pool, network and queue
 * services. It creates an internal route queue and the unroutable queue, builds a new static route
 * table, adds manual routes and dispatches a RouteAnnouncer task. It then registers listeners and
 * connectors that share one ConnectionAcceptor, and starts a MessageProcessor on the route queue.
 * Route-table callbacks and routing messages from the queue change Repeater targets and "%@host"
 * aliases while holding `lock`, then queue work for the announcer, whose thread sends RoutingInfo
 * messages to peer connections. stop() releases these in roughly the reverse order.
 */
package routing;

import I18N.I18NTools;

import app.endpoint.NamedServiceConfig;
import app.endpoint.TcpEndpointConfig;
import app.core.AbstractTopic;
import app.core.ConnectionInfo;
import app.kernel.Attribute2;
import app.kernel.Entity;
import app.kernel.RootHolder;
import app.queue.AbstractMessageHandler;
import app.queue.QueueSubsystem;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;
import auth.ConnectionContext;
import auth.ConnectionCounter;

import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.QueueDestination;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.sf.SocketFactory;

import connection.Connection2;
import connection.ConnectionManager;

import errors.ConnectionException;

import message.ObjectMessageImpl;

import protocol.RoutingEnvelope;

import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jms.Message;

import jms.QueueReceiverHandler;
import jms.transaction.ConsumerTransaction;

import listeners.ProtocolHandler;

import net.zaltato.ConnectionInfoEvent;
import net.zaltato.ConnectionInfoListener;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

public class RoutingSubsystem
    extends BaseSubsystem
    implements ConnectionInfoListener
{
    static Logger log = Logger.getLogger("routing.Subsystem");
    /**
     * Socket type "jmps", in any letter case, selects the JSSE factory; any other value, including
     * the default "jmp", selects the normal one.
     */
    final String normalSocketFactoryClass = "com.evvodex.net.sf.NormalSocketFactory";
    final String jsseSocketFactoryClass = "com.evvodex.net.sf.JSSESocketFactory";
    final String defaultSocketType = "jmp";
    final String secureSocketType = "jmps";
    /**
     * Created by start() when it does not exist yet; start() only makes sure it exists.
     */
    public static String unroutableQueue = "unroutable";  
    Configuration admin;
    /**
     * Static and replaced on every start(), so getRouteTable() returns the table of the most
     * recent start.
     */
    static routing.ConnectionManager routeTable;
    AbstractNetworkSubsystem network = null;
    PoolManager threadPool = null;
    Pool systemPool = null;
    QueueSubsystem queue = null;
    SocketFactory socketFactory;
    ConnectionCounter routeStatistics = null;
    /**
     * True only when routing#algorithm is exactly "roundrobin" (case-sensitive). The value is
     * handed to every Repeater this class creates.
     */
    boolean roundRobin;
    boolean stopped = false;
    QueueReceiverHandler sessionFactory = null;
    ConsumerTransaction consumer = null;
    String routeQueueName = null;
    RouteAnnouncer routeAnnouncer;
    MessageProcessor messageProcessor = null;

    ConnectionAcceptor connectionAcceptor = null;
    /**
     * Held around every route-target change and its matching alias change in addManualRoutes,
     * onInfo, onInfoUpdated and MessageProcessor.run, so a target and its alias change together.
     */
    Object lock = new Object();
    String instanceName = null;
    /**
     * Keyed by the endpoint config object. ConnectionAcceptor looks up a new connection's password
     * through conn.getConfig(), and the value is null when no password is configured.
     */
    Map socketPasswords = Collections.synchronizedMap(new HashMap());
    /**
     * Accepted connections; its size is compared with the connection limit, and stop() removes
     * every entry from the network scheduler.
     */
    Set connections = Collections.synchronizedSet(new HashSet());
    /**
     * Listener configs keyed by their configured name, released from the network subsystem in
     * stop().
     */
    Hashtable listeners = new Hashtable();
    /**
     * Connector configs keyed by their configured name, released from the network subsystem in
     * stop().
     */
    Hashtable connectors = new Hashtable();
    /**
     * Parent of one child entity per listener or connector, cleared at the end of stop().
     */
    Entity routingEntity;
    
    String getInstanceName()
    {
        return instanceName;
    }

    static routing.ConnectionManager getRouteTable()
    {
        return routeTable;
    }

    private void addManualRoutes()
        throws ServiceException
    {
        final String keypath = "routing#manualrouting";
        String[] routes = admin.getStrings(keypath, null, ",");

        if (routes != null)
        {
            for (int i=0; i<routes.length; i++)
            {
                // The lock is taken per host, so each target and its alias are added together.
                synchronized (lock)
                {
                    addRouteTarget(new Repeater(this, routes[i], true, roundRobin));
                    try
                    {
                        queue.setAlias("%@"+routes[i], "proxy$"+routes[i]+'@'+getInstanceName());
                    }
                    catch (Exception e)
                    {
                        throw new ServiceException(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Adds each host from routing#demons#<label>#allowedhosts to the endpoint config. A missing or
     * empty list adds nothing.
     */
    private void configureAllowedHosts(String label, TcpEndpointConfig config)
    {
        String key = new StringBuffer("routing").append('#').
                         append("demons").append('#').
                         append(label).append('#').
                         append("allowedhosts").toString();
        String cfg[] = admin.getStrings(key, null, ",");

        if ((cfg!=null) && (cfg.length > 0))
        {
            for (int i=0; i<cfg.length; i++)
            {
                config.addAllowedHost(cfg[i]);
            }
        }
    }

    /**
     * Builds one TCP listener from the routing#demons#<name>#... keys and registers it with the
     * network subsystem. Then it publishes the listener's settings as a child of routingEntity.
     * Only the port is required. Ping interval, bind address, password and buffer sizes fall back
     * to defaults.
     */
    private TcpEndpointConfig createListener(String name)
        throws ServiceException
    {
        String keypath;

        /* listener port is must */
        keypath = new StringBuffer("routing").append('#').
                      append("demons").append('#').
                      append(name).append('#').
                      append("port").toString();

        // -1 is both the default and the rejected value, so a missing port and an explicit -1 both
        // fail.
        int port = admin.getInt(keypath, -1);

        if (port == -1)
        {
            throw new ServiceException(" Listener port is not set or is a invalid value!");
        }

        keypath = new StringBuffer("routing").append('#').
                      append("demons").append('#').
                      append(name).append('#').
                      append("sockettype").toString();

        String socketType = normalSocketFactoryClass;

        if (admin.getString(keypath, defaultSocketType).equalsIgnoreCase(secureSocketType))
            socketType = jsseSocketFactoryClass;

        /* interval is optional */
        keypath = new StringBuffer("routing").append('#').
                      append("demons").append('#').
                      append(name).append('#').
                      append("pinginterval").toString();

        // Ping interval in milliseconds; 60000 when the key is absent.
        long interval = admin.getLong(keypath, 60000L);

        /* bindaddress is optional */

        InetAddress bindAddress = null;
        // Without a bind address the listener binds to the local host address. A name that cannot
        // be resolved becomes a ServiceException.
        try
        {
            keypath = new StringBuffer("routing").append('#').
                          append("demons").append('#').
                          append(name).append('#').
                          append("bindaddress").toString();
            String temp = admin.getString(keypath, (String)null);
            if (temp != null)
                bindAddress = InetAddress.getByName(temp);
            else
                bindAddress = InetAddress.getLocalHost();
        }
        catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }

        /* password is optional */
        keypath = new StringBuffer("routing").append('#').
                      append("demons").append('#').
                      append(name).append('#').
                      append("password").toString();
        String password = admin.getString(keypath, (String)null);
        String rbKey = new StringBuffer("routing").append('#').
                      append("demons").append('#').
                      append(name).append('#').
                      append("socketbuffer").append('#').
                      append("receivebuffer").toString();
        
        String sbKey = new StringBuffer("routing").append('#').
                      append("demons").append('#').
                      append(name).append('#').
                      append("socketbuffer").append('#').
                      append("sendbuffer").toString();
        
        // -1 when the key is absent, and passed to the config unchanged.
        int receiveBuffer = admin.getInt(rbKey, -1);
        int sendBuffer = admin.getInt(sbKey, -1);
        
        // connectionAcceptor must already exist here, which is why start() creates it before
        // createListeners().
        TcpEndpointConfig config = new TcpEndpointConfig(bindAddress, port, this, interval, socketType, connectionAcceptor);
        config.setLabel(name);
        config.setSendBufferSize(sendBuffer);
        config.setReceiveBufferSize(receiveBuffer);
        configureAllowedHosts(name, config);

        try
        {
            // The password is stored before the endpoint is registered, so the entry exists by the
            // time the endpoint can accept connections.
            socketPasswords.put(config, password);
            network.processRequest(config);
        } catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }

        Entity childEntity= new Entity(name, name);
        routingEntity.addChild(childEntity);
        /*      add properties to the child entity       */
        try
        {
            Attribute2 atedress= new Attribute2("binding_address");  
            childEntity.addProperty(atedress.getName(), atedress);
            atedress.setType(String.class);
            atedress.setDescription(I18NTools.getString("com.evvodex", "I18N.1571"));
            atedress.setValue(bindAddress.toString());
                        
            Attribute2 atport= new Attribute2("port");
            childEntity.addProperty(atport.getName(), atport);            
            atport.setType(Integer.class);
            atport.setDescription(I18NTools.getString("com.evvodex", "I18N.1586"));
            atport.setValue(new Integer(port));

            Attribute2 atpassword= new Attribute2("password");  
            childEntity.addProperty(atpassword.getName(), atpassword);
            atpassword.setType(String.class);
            atpassword.setDescription(I18NTools.getString("com.evvodex", "I18N.1587"));
            atpassword.setValue(password);

            Attribute2 atreceiveBuffer= new Attribute2("receive_buffer_size");  
            childEntity.addProperty(atreceiveBuffer.getName(), atreceiveBuffer);
            atreceiveBuffer.setType(Integer.class);
            atreceiveBuffer.setDescription(I18NTools.getString("com.evvodex", "I18N.1588"));
            atreceiveBuffer.setValue(new Integer(receiveBuffer));

            Attribute2 atsendBuffer= new Attribute2("send_buffer_size");  
            childEntity.addProperty(atsendBuffer.getName(), atsendBuffer);
            atsendBuffer.setType(Integer.class);
            atsendBuffer.setDescription(I18NTools.getString("com.evvodex", "I18N.1589"));
            atsendBuffer.setValue(new Integer(sendBuffer));
        }catch(Exception e){
            e.printStackTrace();
        }
        
        return config;
    }

    /**
     * Creates a listener for each name in routing#demons. The first failing name aborts with its
     * exception, and listeners created before it remain in `listeners`.
     */
    private void createListeners()
        throws ServiceException
    {
        final String keypath = "routing#demons";
        String[] demons = admin.getStringArray(keypath);

        if (demons != null)
        {
            for (int i=0; i<demons.length; i++)
            {
                String demon = demons[i];
                listeners.put(demon, createListener(demon));
            }
        }
    }

    /**
     * Builds one outbound connector from the routing#connectors#<name>#... keys and registers it
     * with the network subsystem. Destination and port are required. Retry interval (default 60000
     * ms), password and buffer sizes are optional.
     */
    private NamedServiceConfig createConnector(String name)
        throws ServiceException
    {
        String keypath;
        keypath = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("destination").toString();

        String destination = admin.getString(keypath, (String)null);

        if (destination == null)
        {
            throw new ServiceException(" Connector destination is not set!");
        }

        keypath = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("port").toString();

        int port = admin.getInt(keypath, -1);

        if (port == -1)
        {
            throw new ServiceException(" Connector port is not set or is a invalid value!");
        }

        keypath = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("sockettype").toString();

        String socketType = normalSocketFactoryClass;

        if (admin.getString(keypath, defaultSocketType).equalsIgnoreCase(secureSocketType))
            socketType = jsseSocketFactoryClass;

        /* interval is optional */
        keypath = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("retryinterval").toString();

        long interval = admin.getLong(keypath, 60000L);

        /* password is optional */
        keypath = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("password").toString();
        String password = admin.getString(keypath, (String) null);
        
        String rbKey = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("socketbuffer").append('#').
                      append("receivebuffer").toString();
        
        String sbKey = new StringBuffer("routing").append('#').
                      append("connectors").append('#').
                      append(name).append('#').
                      append("socketbuffer").append('#').
                      append("sendbuffer").toString();
        
        int receiveBuffer = admin.getInt(rbKey, -1);
        int sendBuffer = admin.getInt(sbKey, -1);
        
        // The same acceptor handles both inbound and outbound connections, so both are counted
        // against the limit and both get a RoutingConnection.
        NamedServiceConfig config = new NamedServiceConfig(destination, port, interval, this, -1L, socketType, connectionAcceptor);
        config.setLabel(name);
        config.setSendBufferSize(sendBuffer);
        config.setReceiveBufferSize(receiveBuffer);
        try
        {
            // As with listeners, the password is stored before registration so the acceptor can
            // find it by config.
            socketPasswords.put(config, password);
            network.processResponse(config);
        } catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }

        Entity childEntity= new Entity(name, name);  
        routingEntity.addChild(childEntity);
        /* add properties to the child entity      */      
        try
        {
            Attribute2 atedress= new Attribute2("host");  
            childEntity.addProperty(atedress.getName(), atedress);
            atedress.setType(String.class);
            atedress.setDescription(I18NTools.getString("com.evvodex", "I18N.15611"));
            atedress.setValue(destination);
                        
            Attribute2 atport= new Attribute2("port");
            childEntity.addProperty(atport.getName(), atport);            
            atport.setType(Integer.class);
            atport.setDescription(I18NTools.getString("com.evvodex", "I18N.1586"));
            atport.setValue(new Integer(port));

            Attribute2 atpassword= new Attribute2("password");  
            childEntity.addProperty(atpassword.getName(), atpassword);
            atpassword.setType(String.class);
            atpassword.setDescription(I18NTools.getString("com.evvodex", "I18N.1587"));
            atpassword.setValue(password);

            Attribute2 atreceiveBuffer= new Attribute2("receive_buffer_size");  
            childEntity.addProperty(atreceiveBuffer.getName(), atreceiveBuffer);
            atreceiveBuffer.setType(Integer.class);
            atreceiveBuffer.setDescription(I18NTools.getString("com.evvodex", "I18N.1588"));
            atreceiveBuffer.setValue(new Integer(receiveBuffer));

            Attribute2 atsendBuffer= new Attribute2("send_buffer_size");  
            childEntity.addProperty(atsendBuffer.getName(), atsendBuffer);
            atsendBuffer.setType(Integer.class);
            atsendBuffer.setDescription(I18NTools.getString("com.evvodex", "I18N.1589"));
            atsendBuffer.setValue(new Integer(sendBuffer));
      
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // Prints "destination : port" after the localized text to standard output.
        System.out.println(I18NTools.getString("com.evvodex", "I18N.18")+destination+" : "+ port);

        return config;
    }

    /**
     * Creates a connector for each name in routing#connectors. The first failure aborts, and
     * earlier connectors stay in `connectors`.
     */
    private void createConnectors()
        throws ServiceException
    {
        final String keypath = "routing#connectors";
        String[] conns = admin.getStringArray(keypath);

        if (conns != null)
        {
            for (int i=0; i<conns.length; i++)
            {
                String conn = conns[i];
                connectors.put(conn, createConnector(conn));
            }
        }
    }

    /**
     * Steps run in order and each failure ends start() with a ServiceException. The queues come
     * first, then the route table, manual routes, announcer, acceptor, listeners and connectors,
     * and last the route-queue consumer. Manual routes and the announcer exist before any listener
     * or connector is registered.
     */
    protected void start(Configuration admin)
    	throws ServiceException
    {
        this.admin = admin;
        this.instanceName = Kernel.getInstance().getHostName();

        threadPool = (PoolManager)Kernel.getInstance().getService("kernel$threadpool");
        network = (AbstractNetworkSubsystem)Kernel.getInstance().getService("kernel$network");
        queue = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
        systemPool = threadPool.getPool("SystemPOOL");
        
        /* register the routing entity */
        routingEntity= new Entity("routing_entity", I18NTools.getString("com.evvodex", "I18N.181"));
        RootHolder.getInstance().addChild(routingEntity);

        if (log.isDebugEnabled())
        {
            log.debug(I18NTools.getString("com.evvodex", "LOG.62"));
        }

        // With no routing#algorithm key the default "shortest" leaves roundRobin false.
        roundRobin = admin.getString("routing#algorithm", "shortest").equals("roundrobin");

        routeStatistics = new ConnectionCounter();
        // For host "A" this gives "internal$route@A", the same name RouteAnnouncer uses as the
        // destination when it sends to a peer. Peers' routing messages therefore arrive in this
        // queue.
        routeQueueName = new StringBuffer("internal").append('$').
                             append("route").append('@').
                             append(getInstanceName()).
                             toString();

        try
        {
            if (!queue.queueExists(routeQueueName))
            {
                queue.createQueue(routeQueueName, (ConnectionContext)null);
            }

            sessionFactory = queue.openReceiver(routeQueueName, null, null);
        } catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }

        try
        {
            if (!queue.queueExists(unroutableQueue))
            {
                queue.createQueue(unroutableQueue, (ConnectionContext)null);
            }
        }
        catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }

        /* now handle distribution */
        try
        {
            // Registering as listener makes the table call onInfo and onInfoUpdated on this
            // instance.
            routeTable = new routing.ConnectionManager();
            routeTable.addListener(this);
        } catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }
        
        addManualRoutes(); //deal with the manual routing
        
        /* now handle distribution */
        try
        {
            routeAnnouncer = new RouteAnnouncer();
            threadPool.dispatch(routeAnnouncer);
        } catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }

        // Created before createListeners() and createConnectors() because each endpoint config
        // keeps a reference to it.
        connectionAcceptor = new ConnectionAcceptor();
        createListeners();
        createConnectors();
        
        try
        {
            // The processor is registered for one receive; it creates a new receiver itself after
            // each committed message.
            consumer = sessionFactory.createReceiver(false);
            messageProcessor = new MessageProcessor();
            consumer.sendCommand(messageProcessor);
        } catch (Exception e)
        {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Routing and base resources are released first, then connectors and listeners are released
     * from the network, the announcer is stopped and this instance detaches from the route table.
     * Failures while closing the processor, rolling back the consumer and closing the receiver are
     * ignored so the remaining steps still run.
     */
    protected void stop() throws ServiceException
    {
        if (log.isDebugEnabled())
        {
            log.debug(I18NTools.getString("com.evvodex", "LOG.63"));
        }

        stopRouting();
        releaseResources();

        for (Iterator tti=connectors.keySet().iterator(); tti.hasNext(); )
        {
            String key = (String)tti.next();
            NamedServiceConfig conn = (NamedServiceConfig)connectors.get(key);
            network.releaseResponse(conn);
        }

        connectors.clear();

        for (Iterator tti=listeners.keySet().iterator(); tti.hasNext(); )
        {
            String key = (String)tti.next();
            TcpEndpointConfig conn = (TcpEndpointConfig)listeners.get(key);
            network.releaseRequest(conn);
        }

        listeners.clear();
        routeAnnouncer.stop();
        routeAnnouncer = null;
        routeTable.removeListener(this);

        try
        {
            if (messageProcessor != null)
            {
                // Once closed, the processor ignores further messages and does not re-register.
                messageProcessor.close();
            }
        }
        catch (Exception ex)
        {}

        try
        {
            if (consumer != null)
            {
                consumer.rollback();
            }
        }
        catch (Exception ex)
        {}

        try
        {
            if (sessionFactory != null)
            {
                sessionFactory.close();
            }
        }
        catch (Exception ex)
        {}

        socketFactory = null;
        // Copying and clearing the set before the loop lets the loop run over a fixed array.
        ConnectionManager ts = network.getScheduler();
        Connection2[] conns = (Connection2[])connections.toArray(new Connection2[connections.size()]);
        connections.clear();

        for (int i=0; i<conns.length; i++)
            ts.remove(conns[i]);
        
        routingEntity.clear();
    }

    /**
     * Called by the route table with a new peer connection. It records a route naming this
     * instance on the connection and makes sure a Repeater for the peer exists, creating it and
     * its alias under `lock`. The new connection is added as a forwarder. Then two tasks are
     * queued: the announcer forwards the new route to other peers and sends the routes held by
     * other connections to the new peer.
     */
    public void onInfo(ConnectionInfoEvent event)
    {
        RoutingConnection conn = event.getInfo();
        RoutingInfo rd = new RoutingInfo(conn.getServerName(), 0);
        rd.addServer(getInstanceName());
        conn.addRoute(rd);

        synchronized (lock)
        {
            Repeater r = (Repeater)getRouteTarget(conn.getServerName());

            if (r == null)
            {
                r = new Repeater(this, conn.getServerName(), false, roundRobin);
                // An alias failure is ignored here, unlike in addManualRoutes, so a new connection
                // is never refused over it.
                try
                {
                    queue.setAlias("%@"+conn.getServerName(), 
                                   "proxy$"+conn.getServerName()+'@'+getInstanceName());
                }
                catch (Exception ex)
                {}
                addRouteTarget(r);
            }

            r.addForwarder(conn, 1);
        }

        // Publishing only queues the work; the sending happens on the announcer's thread outside
        // `lock`.
        routeAnnouncer.publish(new Object[]
                               {new Integer(RouteAnnouncer.KIND_ROUTE_MESSAGE), rd});
        routeAnnouncer.publish(new Object[]
                               {new Integer(RouteAnnouncer.KIND_ANNOUNCE_NEW), conn});
    }

    /**
     * Called by the route table when a connection's info changes. It removes the connection's
     * forwarder from every local Repeater, then drops each idle target of any kind and clears its
     * alias. Finally it queues withdrawal of the connection's routes to the other peers.
     */
    public void onInfoUpdated(ConnectionInfoEvent event)
    {
        RoutingConnection conn = event.getInfo();
        synchronized (lock)
        {
            RouteTarget[] targets = getRouteTargets();

            if (targets != null)
            {
                for (int i=0; i<targets.length; i++)
                {
                    // Every route target is cast to Repeater; this class only ever adds Repeaters.
                    Repeater r = (Repeater)targets[i];
                    if (r.isLocal())
                    {
                        r.removeForwarder(conn);
                    }

                    if (r.isIdle())
                    {
                        try
                        {
                            queue.setAlias("%@"+targets[i].getHost(), null);
                        }
                        catch (Exception ex)
                        {}

                        removeRouteTarget(r);
                    }
                }
            }
        }

        routeAnnouncer.publish(new Object[]
                               {new Integer(RouteAnnouncer.KIND_ANNOUNCE_EXISTING), conn});
    }

    /**
     * Both methods are synchronized on the acceptor, so the limit check and the add in initialize
     * cannot interleave with another initialize or release.
     */
    private class ConnectionAcceptor
        implements ProtocolHandler
    {
        ConnectionAcceptor()
        {}

        public synchronized void initialize(Connection2 conn)
            throws ConnectionException
        {
            // Stays 1 only when the kernel is limited but not enforced. Otherwise the licence's
            // maximum applies, and -1 means no limit.
            int limit = 1;

            // When the kernel is unlimited, or limited and enforced, the licence applies. A
            // disabled licence rejects every connection.
            if (!Kernel.getInstance().isLimited() || (Kernel.getInstance().isLimited() &&
                    Kernel.getInstance().isEnforced()))
            {
                ConnectionInfo info = Kernel.getInstance().getConnectionInfo();

                if (! info.isEnabled())
                {
                    throw new ConnectionException(I18NTools.getString("com.evvodex", "I18N.182"));
                }

                limit = info.getMaxConnections();
            }

            // With a limit of 5 and five connections already held, size 5 >= 5 rejects the sixth.
            if (limit != -1)
            {
                if (connections.size() >= limit)
                {
                    if (log.isEnabledFor(Priority.WARN))
                    {
                        log.warn(I18NTools.getString("com.evvodex", "LOG.64"));
                    }

                    throw new ConnectionException("maxmum connections has been reached");
                }
            }

            try
            {
                // Null when the endpoint was configured without a password.
                String password = (String)socketPasswords.get(conn.getConfig());
                RoutingConnection rconn = new RoutingConnection(routeTable, password, routeStatistics, conn);
                conn.setAttachment(rconn);
                connections.add(conn);
            }
            catch (Exception e)
            {
                throw new ConnectionException(e.getMessage());
            }
        }

        /**
         * A connection whose initialize failed has no attachment and is only removed from the set.
         */
        public synchronized void release(Connection2 conn)
        {
            RoutingConnection rconn = (RoutingConnection)conn.getAttachment();
            if (rconn != null)
                routeTable.scheduleDisconnect(rconn);
            connections.remove(conn);
        }
    }

    /**
     * One instance handles route-queue messages one at a time. onMessage stores the message and
     * submits the instance to the system pool. run() applies it to the route targets, commits, and
     * only then registers for the next message.
     */
    private class MessageProcessor
        extends AbstractMessageHandler
    {
        /**
         * Overwritten on each delivery and read by run() on a pool thread.
         */
        ObjectMessageImpl pendingMessage = null;
        boolean closed = false;

        void close()
        {
            closed = true;
        }

        public boolean shouldRun()
        {
            return !closed;
        }

        public void onMessage(String consumerId, Message message)
        {
            if (!closed)
            {
                pendingMessage = (ObjectMessageImpl)message;
                systemPool.submit(this);
            }
        }

        public void onError(Exception e)
        {
            pendingMessage = null;
        }

        public boolean isLongRunning()
        {
            return false;
        }

        public String getPoolName()
        {
            return "SystemPOOL";
        }

        public String getDescription()
        {
            return new StringBuffer("Process message from").append(' ').
                       append(routeQueueName).toString();
        }

        public void cancel()
        {
            close();
        }

        /**
         * Op 0 adds a route through the previous hop; any other op withdraws it. This instance's
         * name is added to the server list before forwarding. sendToAllRoutes skips peers already
         * in that list, so a route is not sent back through servers it has passed. Any exception
         * leaves the message uncommitted, pauses the route queue and stops re-registration.
         */
        public void run()
        {
            if (!closed)
            {
                RoutingInfo info;
                try
                {
                    info = (RoutingInfo)pendingMessage.getObject();
                    String ti = info.getName();

                    synchronized (lock)
                    {
                        info.addServer(getInstanceName());
                        Repeater fw = (Repeater)getRouteTarget(ti);

                        if (info.getOp() == 0)
                        {
                            RoutingConnection conn = routeTable.getConnection(info.getPreviousHop());
                            // A new target and alias are created only when the previous hop is
                            // still connected and addRoute accepts the route.
                            if (conn != null && conn.addRoute(info))
                            {
                                if (fw == null)
                                {
                                    fw = new Repeater(RoutingSubsystem.this, ti, false, roundRobin);
                                    addRouteTarget(fw);
                                    queue.setAlias("%@"+ti, "proxy$"+ti+'@'+getInstanceName());
                                }

                                // getLastIndex() is handed to the forwarder as the position of
                                // this route.
                                fw.addForwarder(conn, info.getLastIndex());
                            }
                        }
                        else //route withdrawn
                        {
                            RoutingConnection conn = routeTable.getConnection(info.getPreviousHop());
                            if (fw != null)
                            {
                                fw.releaseForwarder(conn, info.getLastIndex());
                                // An idle target loses both its entry and its alias, mirroring how
                                // onInfoUpdated drops targets.
                                if (fw.isIdle())
                                {
                                    removeRouteTarget(fw);
                                    queue.setAlias("%@"+ti, null);
                                }
                            }

                            if (conn != null)
                            {
                                conn.removeRoute(info.getServerList());
                            }
                        }
                    }

                    // The info is republished after commit whether or not it changed the route
                    // targets.
                    consumer.commit();
                    routeAnnouncer.publish(new Object[]
                                           {new Integer(RouteAnnouncer.KIND_ROUTE_MESSAGE), info});

                    // A new receiver is requested only if close() has not been called meanwhile,
                    // which is how stop() ends the cycle.
                    if (! closed)
                    {
                        consumer = sessionFactory.createReceiver(false);
                        consumer.sendCommand(this);
                    }
                }
                catch (Exception rre)
                {
                    try
                    {
                        queue.pauseQueue(routeQueueName);
                    }
                    catch (Exception e2)
                    {}
                }
            }
        }
    }

    /**
     * Runs as one long-running task that takes {Integer kind, payload} arrays from its topic and
     * sends routing messages on that single thread. Publishers only enqueue, so callers holding
     * `lock` never wait on the network.
     */
    private class RouteAnnouncer
        extends AbstractTopic
        implements Task
    {
        static final int KIND_ROUTE_MESSAGE = 0;
        static final int KIND_ANNOUNCE_NEW = 1;
        static final int KIND_ANNOUNCE_EXISTING = 2;

        /**
         * One message object is reused for every peer, with source, target and destination reset
         * each time. Priority 9 is the highest JMS priority, and the message is non-persistent.
         * Peers whose name is already in the info's server list are skipped, and a failed send to
         * one peer does not stop the others.
         */
        private void sendToAllRoutes(RoutingInfo info)
        {
            ObjectMessageImpl message = new ObjectMessageImpl();
            try
            {
                message.setObject(info);
                message.setJMSPriority(9);
                message.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
            }
            catch (Exception e)
            {}

            RoutingConnection[] conns = routeTable.getConnections();

            for (int i=0; i<conns.length; i++)
            {
                if (! info.containsServer(conns[i].getServerName()))
                {
                    try
                    {
                        message.setSourceName(getInstanceName());
                        message.setTargetName(conns[i].getServerName());
                        message.setJMSDestination(
                            new QueueDestination(new StringBuffer("internal").append('$').
                                                 append("route").append('@').
                                                 append(conns[i].getServerName()).toString()));
                    }
                    catch (Exception e)
                    {}

                    try
                    {
                        conns[i].send(new RoutingEnvelope(0, 0, message, true));
                    }
                    catch (Exception e)
                    {}
                }
            }
        }

        /**
         * Sends the new connection every route held by the other connections, except routes whose
         * server list already contains the new peer. The first failed send stops the routes of the
         * current connection, and the loop goes on with the next connection.
         */
        private void announceNewRoute(RoutingConnection conn)
        {
            String destName = "internal"+'$'+"route"+'@'+conn.getServerName();
            QueueDestination qd = new QueueDestination(destName);
            ObjectMessageImpl message = new ObjectMessageImpl();
            try
            {                
                message.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
                message.setSourceName(getInstanceName());
                message.setTargetName(conn.getServerName());
                message.setJMSDestination(qd);
            }
            catch (Exception e)
            {}

            RoutingConnection[] conns = routeTable.getConnections();

            for (int i=0; i<conns.length; i++)
            {
                if (conns[i] != conn)
                {
                    RoutingInfo[] info = conns[i].drainRoutes(false);
                    if (info != null)
                    {
                        for (int j=0; j<info.length; j++)
                        {
                            if (! info[j].containsServer(conn.getServerName ()))
                            {
                                try
                                {
                                    message.setObject(info[j]);
                                }
                                catch (Exception e)
                                {}

                                try
                                {
                                    conn.send(new RoutingEnvelope(0, 0, message, true));
                                }
                                catch (Exception e)
                                {
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * drainRoutes(true) is called on the changed connection. Each returned route is set to op
         * 1, which MessageProcessor on the receiving peers treats as a withdrawal, and is sent to
         * every peer not already in its server list.
         */
        private void announceExistingRoutes(RoutingConnection conn)
        {
            RoutingInfo[] info = conn.drainRoutes(true);

            if (info != null)
            {
                for (int i=0; i<info.length; i++)
                {
                	info[i].setOp(1);
                    sendToAllRoutes(info[i]);
                }
            }
        }

        public boolean shouldRun()
        {
            return true;
        }

        public boolean isLongRunning()
        {
            return true;
        }

        public String getPoolName()
        {
            return "SystemPOOL";
        }

        public String getDescription()
        {
            return new StringBuffer(RoutingSubsystem.this.getName()).append('/').
                       append("RouteAnnouncer").toString();
        }

        /**
         * This calls the announcer's own inherited stop(), not the subsystem's, because the inner
         * class's member is found first.
         */
        public void cancel()
        {
            stop();
        }

        public void run()
        {
            Object[] items;

            // The loop ends only when take() returns null; items of an unknown kind are ignored.
            while ((items = (Object[])take())!=null)
            {
                switch (((Integer)items[0]).intValue())
                {
                case KIND_ROUTE_MESSAGE:
                    sendToAllRoutes((RoutingInfo )items[1]);
                    break;

                case KIND_ANNOUNCE_NEW:
                    announceNewRoute((RoutingConnection)items[1]);
                    break;

                case KIND_ANNOUNCE_EXISTING:
                    announceExistingRoutes((RoutingConnection)items[1]);
                    break;
                }
            }
        }
    }
}
