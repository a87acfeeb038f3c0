/*
 * Runs one server-to-server routing link. The constructor wires either a blocking or a
 * non-blocking reader and writer around a request dispatcher, then either starts the outgoing
 * prologue on the pool or waits for the peer's requests. The prologue sends handshake, name
 * exchange and optional key-based authentication in that order. RoutingHandler enforces the same
 * order on the answering side through the versionChecked, nameExchanged and authenticated flags.
 * Routed messages that arrive afterwards are written into local or proxy queues through per-queue
 * senders cached in sessions, and close() tears down the timers, pending requests and those
 * senders.
 */
package routing;

import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.DispatchClosedException;
import dispatch.MessageSink;
import dispatch.RequestChannel;

import app.endpoint.TcpEndpointConfig;
import app.queue.QueueException;
import app.queue.QueueOperationException;
import app.queue.QueueStateException;
import app.queue.QueueSubsystem;
import app.core.MessageConverter;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

import auth.AuthException;
import auth.AuthManager;
import auth.ConnectionCounter;

import com.evvodex.Kernel;
import com.evvodex.naming.NamingSubsystem;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.NetworkHandler;
import com.evvodex.net.NetworkTask;

import connection.Connection2;

import message.JmsMessage;

import protocol.AbstractRequestHandler;
import protocol.AuthKeyRequest;
import protocol.AuthKeyResponse;
import protocol.AuthRequest;
import protocol.AuthResponse;
import protocol.HandshakeRequest;
import protocol.HandshakeResponse;
import protocol.NameExchangeRequest;
import protocol.NameExchangeResponse;
import protocol.RoutingEnvelope;
import protocol.SendMessageResponse;

import jms.QueueSenderHandler;
import jms.transaction.ProducerTransaction;

import subscription.SubscriptionScheduler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One routing link to a peer server. Incoming requests reach deliver(), run on the pool and are
 * answered by RoutingHandler; this side's own requests go through the dispatcher. A connection is
 * offered to the listener only after the prologue succeeds on the initiating side, or after name
 * exchange or auth succeeds on the answering side.
 */
public class RoutingConnection implements MessageSink {
    static Logger log = Logger.getLogger("routing.ConnectionService");

    Connection2 connection;
    /**
     * Peer's server name; null until the prologue reads it from the name exchange reply or
     * handleNameExchange takes it from the request.
     */
    String serverName = null;
    /**
     * Read without locking by MessageTask and send(); only close() sets it, and nothing clears it.
     */
    boolean closed = false;
    /**
     * Set after a successful name exchange on either side; the auth key and auth handlers refuse
     * requests until it is true.
     */
    boolean nameExchanged = false;
    ConnectionManager listener = null;
    ConnectionCounter authenticator;
    AuthManager securityService;
    NamingSubsystem namingService;
    QueueSubsystem queueService;
    PoolManager threadPool;
    /**
     * Pool named RouteConnectionPOOL, which runs both the prologue and every incoming request.
     */
    Pool poolJob = null;
    NetworkHandler channel;
    RequestChannel dispatcher;
    /**
     * Maps a destination queue name to its open sender. handleRoutingEnvelope and close() lock it,
     * and the failure paths drop an entry so the next message opens a fresh sender.
     */
    HashMap sessions = new HashMap();
    /**
     * Keyed by RoutingInfo.getServerList(), so two infos with the same server path replace each
     * other.
     */
    HashMap routes = new HashMap();
    RoutingHandler handler;
    String description = null;
    /**
     * On the answering side, holds the key made by handleAuthKey, which handleAuth later checks
     * against; null until an auth key request arrives.
     */
    Serializable credentials;
    AbstractNetworkSubsystem networkService;
    SubscriptionScheduler timerService;
    /**
     * Starts true for non-TCP endpoints. Otherwise it is set only by a name exchange when
     * targetName is null, or by a successful handleAuth. It gates handleRoutingEnvelope.
     */
    boolean authenticated = false;
    NetworkTask channelHandler;
    /**
     * For TCP endpoints it comes from the endpoint config; the prologue overwrites it with the
     * peer's value. Zero or less schedules no timers.
     */
    long timeout = 0;
    /**
     * When non-null, the peer must authenticate, and this name is passed to the key, credential
     * and authenticate calls.
     */
    String targetName;
    boolean secure = false;
    /**
     * Set once a handshake succeeds; name exchange, auth key and auth requests are refused until
     * then.
     */
    boolean versionChecked = false;

    /**
     * Looks up the kernel services first, then builds the reader and writer. The reader is given
     * this object as its sink, so incoming requests end in deliver().
     */
    RoutingConnection(ConnectionManager listener,
        String targetName, ConnectionCounter authenticator, Connection2 connection) throws Exception {
        this.targetName = targetName;
        credentials = null;
        handler = new RoutingHandler();
        this.listener = listener;
        this.authenticator = authenticator;
        this.connection = connection;
        // Only TcpEndpointConfig endpoints take the wait-for-peer path with a configured timeout.
        // All other endpoints count as already authenticated and start the prologue themselves.
        this.secure = connection.getConfig() instanceof TcpEndpointConfig;
        networkService = (AbstractNetworkSubsystem)Kernel.getInstance().
            getService("kernel$network");
        namingService = (NamingSubsystem)Kernel.getInstance().
            getService("kernel$naming");
        securityService = (AuthManager)Kernel.getInstance().getService("kernel$security");
        timerService = (SubscriptionScheduler)Kernel.getInstance().getService("kernel$timer");
        threadPool = (PoolManager)Kernel.getInstance().getService("kernel$threadpool");
        queueService = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
        if (secure) {
            timeout = connection.getConfig().getTimeout();
        }else {
            authenticated = true;
        }
        description = connection.toString();
        // Requests sent through the dispatcher go out via channel, which is set as its listener
        // below; the reader is built with the same dispatcher, so it can hand replies back.
        dispatcher = new RequestChannel(1);
        // A transport of exactly "blocking" selects the synchronous reader and writer; any other
        // value selects the asynchronous pair.
        if(connection.getTransport().equals("blocking")){
            channel = new SyncNetWriter(connection);
            channelHandler = new SyncNetReader(dispatcher,connection);
        }else{
            channel = new AsyncNetWriter(connection);
            channelHandler = new AsyncNetReader(dispatcher,connection);
        }
        dispatcher.setListener(channel);
        channelHandler.setSink(this);
        channelHandler.setPacketHandler(channel);
        connection.setReader(channelHandler);
        poolJob = threadPool.getPool("RouteConnectionPOOL");
        // Only the non-TCP side starts the prologue; a TCP connection waits for the peer's
        // handshake and name exchange.
        if (!secure){
            poolJob.submit(new PrologueTask());
        }

    }

    /**
     * Runs on a pool thread, and each step blocks in sendRequest until its reply arrives. A failed
     * reply throws its carried error, which PrologueTask turns into removal of the connection.
     * close() aborting the dispatcher also ends any wait here.
     */
    private void prologue() throws Exception {
        HandshakeResponse handshakeResponse;
        NameExchangeResponse response1;
        AuthKeyResponse response2;
        AuthResponse response3;
        handshakeResponse = (HandshakeResponse)dispatcher.sendRequest(new HandshakeRequest(2, 0, 0));
        if (!handshakeResponse.isSuccess()) {
            throw handshakeResponse.getError();
        }
        // Setting this locally also lets RoutingHandler accept name exchange and auth requests
        // that the peer sends on this link.
        versionChecked = true;
        response1 = (NameExchangeResponse) dispatcher.sendRequest(new NameExchangeRequest(Kernel.
            getInstance().getHostName()));
        if (!response1.isSuccess()) {
            throw response1.getError();
        }
        // Taking the peer's timeout means both ends schedule their timers with the same value.
        this.timeout = response1.getTimeout();
                       this.serverName = response1.getServerName();
        // The name is reserved with the listener before any authentication, and nameExchanged is
        // set only after the reservation returns without throwing.
        listener.reserveServer(serverName);
        nameExchanged = true;
        // The peer sets this flag exactly when it has a targetName of its own, so authentication
        // runs only in that case.
        if (response1.isAuthRequired()) {
            // start authentication
            response2 =
                (AuthKeyResponse) dispatcher.sendRequest(
                    new AuthKeyRequest(serverName));
            if (!response2.isSuccess()) {
                throw response2.getError();
            }
            Serializable key = response2.getKey();
            // Builds the credentials with a new ConnectionCounter rather than the authenticator
            // field, from the peer's key and this side's targetName.
            Serializable cred = new ConnectionCounter().createCredentials(key,
                targetName);
            response3 = (AuthResponse) dispatcher.sendRequest(
                new AuthRequest(cred));
            if (!response3.isSuccess()) {
                throw response3.getError();
            }

        }
        // The reader and the writer are both scheduled with this timeout. close() unschedules the
        // same pair with the same field, so the value must not change between the two calls.
        if (timeout > 0) {
            timerService.schedule(this.timeout,this.channelHandler,true);
            timerService.schedule(this.timeout,this.channel,true);
        }
    }

    String getServerName() {
        return serverName;
    }

    /**
     * Returns true only when no route with the same server list existed. A duplicate replaces the
     * old entry and returns false.
     */
    boolean addRoute(RoutingInfo info) {
        boolean ret;
        synchronized (routes) {
            ret = (routes.put(info.getServerList(), info) == null);
        }
        return ret;
    }

    /**
     * Removes by server-list key; an unknown key leaves the map unchanged.
     */
    void removeRoute(String serverList) {
        synchronized (routes) {
            RoutingInfo info = (RoutingInfo) routes.remove(serverList);
        }
    }

    /**
     * Copies every RoutingInfo under the routes lock. With remove true, the map is cleared in the
     * same locked step, so no route added concurrently is lost between the copy and the clear. The
     * array order follows HashMap iteration and is unspecified.
     */
    RoutingInfo[] drainRoutes(boolean remove) {
        int i = 0;
        RoutingInfo[] infos = null;
        synchronized (routes) {
            infos = new RoutingInfo[routes.size()];
            Iterator iter = routes.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                infos[i++] = (RoutingInfo) entry.getValue();
            }
            if (remove) {
                routes.clear();
            }
        }
        return infos;
    }

    /**
     * Opens and caches one sender per queue name on first use, then sends msg in its own
     * transaction and commits it. Its only caller holds the sessions lock. Returns the sender's
     * delay, which is passed back to the peer in the send response.
     */
    private long invokeProxy(String proxyName, JmsMessage msg) throws Exception {
        QueueSenderHandler sender = (QueueSenderHandler) sessions.get(
            proxyName);
        if (sender == null) {
            // If openSender throws, nothing is cached, so the next message for this name tries to
            // open it again.
            sender = queueService.
                openSender(proxyName,null);
            sessions.put(proxyName, sender);
        }
        ProducerTransaction tx = sender.createSender();
        tx.send(msg);
        tx.commit();
        return sender.getDelay();
    }

    /**
     * Runs each incoming request on the pool as a MessageTask instead of on the calling thread.
     */
    public void deliver(Acknowledgement message) {
        poolJob.submit(new MessageTask(message));
    }

    boolean isClosed() {
        return this.closed;
    }

    /**
     * The closed flag makes repeat calls no-ops. Aborting the dispatcher wakes threads blocked in
     * sendRequest(), such as the prologue or send(), with DispatchClosedException. Sender close
     * failures are ignored so the rest still close.
     */
    void close() {
        if (closed) {
            return;
        }
        closed = true;
        // Mirrors the two schedule calls made after name exchange, using the same timeout value.
        if ( this.timeout > 0 ) {
            timerService.unschedule(this.timeout,this.channelHandler);
            timerService.unschedule(this.timeout,this.channel);
        }
        dispatcher.abort(new DispatchClosedException(
            "closing routing connection"));

        // Taking the sessions lock keeps this from running while handleRoutingEnvelope is sending
        // through the same senders.
        synchronized (sessions) {
        if (sessions.size() > 0) {
            Iterator iter = sessions.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                QueueSenderHandler sender = (QueueSenderHandler) entry.
                    getValue();
                try {
                    sender.close();
                }catch (Exception ex) {

                }
            }
            sessions.clear();
        }
        }
    }

    /**
     * Throws only when already closed. Any failure inside sendRequest, including the
     * DispatchClosedException raised by close(), returns null instead, so callers must check for
     * null.
     */
    public AckMessage send(Acknowledgement m) throws Exception {
        if (closed) {
            throw new Exception("RoutingConnection is closed");
        }
        AckMessage ack = null;
        try {
            ack = dispatcher.sendRequest(m);
        }catch(Exception ex) {

        }
        return ack;
    }

    public String toString() {
        return description;
    }

    /**
     * Pool task for the initiating side; shouldRun always returns true and cancel does nothing.
     */
    private class PrologueTask implements Task {
        public boolean shouldRun() {
            return true;
        }

        public boolean isLongRunning() {
            return false;
        }

        public String getPoolName() {
            return "RouteConnectionPOOL";
        }

        public String getDescription() {
            return "PrologueProcessor";
        }

        public void cancel() {}

        /**
         * The listener learns of the connection only after the whole prologue succeeds. Any
         * exception removes the connection from the network scheduler instead, and it is never
         * added.
         */
        public void run() {
            try {
                prologue();
                listener.addConnection(RoutingConnection.this);
            }catch (Exception ex) {
                networkService.getScheduler().remove(connection);
            }
        }
    }

    /**
     * Pool task for one incoming request.
     */
    private class MessageTask implements Task {
        Acknowledgement ack = null;

        MessageTask(Acknowledgement ack) {
            this.ack = ack;
        }

        public boolean shouldRun() {
            // Checked both when the pool asks shouldRun and again in run(), since close() may
            // happen between the two.
            return !closed;
        }

        public boolean isLongRunning() {
            return false;
        }

        public String getPoolName() {
            return "RouteConnectionPOOL";
        }

        public String getDescription() {
            return ack.getClass().getName();
        }

        public void cancel() {}

        public void run() {
            if (closed) {
                return;
            }
            // Passes the request to handler, whose handle methods fill in and send the reply.
            ack.handle(handler);
        }
    }

    /**
     * Answers the peer's requests in the order handshake, name exchange, optional auth key and
     * auth, then routing envelopes. Each method fills in the request's own response object and
     * sends it exactly once on every path.
     */
    class RoutingHandler
        extends AbstractRequestHandler {


        /**
         * The connection is registered at once only when no targetName is set; otherwise
         * handleAuth registers it. The response is sent before any release, so the peer
         * still gets the failure reason.
         */
        public void handleNameExchange(NameExchangeRequest nameRequest) {
             NameExchangeResponse response = (NameExchangeResponse)nameRequest.getResponse();
             if (!versionChecked) {
                 response.setSuccess(false);
                 response.setException(new Exception("version not checked"));
             } else {
                 // The peer's name is stored before reserveServer is tried, so it is set even when
                 // the reservation fails.
                 RoutingConnection.this.serverName = nameRequest.getServerName();
                 try {
                     response.setSuccess(true);
                     response.setServerName(Kernel.getInstance().getHostName());
                     // Auth is required exactly when this side has a targetName; the initiating
                     // prologue reads this flag to decide whether to authenticate.
                     response.setAuthRequired(targetName != null);
                     response.setTimeout(timeout);
                     // If this throws, the catch sends a failure and nameExchanged stays false, so
                     // the connection is removed after the reply.
                     listener.reserveServer(serverName);
                     if (RoutingConnection.this.timeout > 0) {
                         RoutingConnection.this.timerService.schedule(RoutingConnection.this.timeout,RoutingConnection.this.channelHandler,true);
                         RoutingConnection.this.timerService.schedule(RoutingConnection.this.timeout,RoutingConnection.this.channel,true);
                     }
                     // With no targetName the peer is trusted at once; otherwise authenticated
                     // stays false until handleAuth succeeds.
                     authenticated =targetName == null;
                     nameExchanged = true;
                     if (authenticated) {
                         listener.addConnection(RoutingConnection.this);
                     }
                 }catch(Exception ex) {
                     response.setSuccess(false);
                     response.setException(ex);
                 }
             }
             response.send();
             // Covers both the version failure and any exception in the try block, since neither
             // sets nameExchanged.
             if (!nameExchanged) {
                 networkService.getScheduler().remove(connection);
             }
         }

         /**
          * Each refusal sends its reply and returns, so a key is made only after handshake and
          * name exchange. A repeated key request overwrites credentials, so handleAuth checks
          * against the latest key.
          */
         public void handleAuthKey(AuthKeyRequest request) {
             AuthKeyResponse response = (AuthKeyResponse)request.getResponse();
             if (!versionChecked) {
                 response.setSuccess(false);
                 response.setException(new Exception("version not checked"));
                 response.send();
                 return;
             }
             if (!nameExchanged) {
                 response.setSuccess(false);
                 response.setException(new Exception("Server name exchange failure"));
                 response.send();
                 return;
             }

             try {
                 // The key is kept in credentials, and handleAuth checks the peer's auth
                 // data against it.
                 credentials = authenticator.createKey(targetName);
                 response.setSuccess(true);
                 response.setKey(credentials);
             }catch(Exception ex) {
                 response.setSuccess(false);
                 response.setException(ex);
             }
             response.send();
         }

         /**
          * Uses the same precondition checks as handleAuthKey. If no key was requested,
          * credentials is still null when passed to authenticate.
          */
         public void handleAuth(AuthRequest request) {
             AuthResponse response = (AuthResponse)request.getResponse();
             if (!versionChecked) {
                 response.setSuccess(false);
                 response.setException(new Exception("version not checked"));
                 response.send();
                 return;
             }
             if (!nameExchanged) {
                 response.setSuccess(false);
                 response.setException(new Exception("Server name exchange failure"));
                 response.send();
                 return;
             }
             try {
                  if (authenticator.authenticate(credentials,request.getCredential(),targetName)) {
                      // authenticated is set before the listener is told, so routing envelopes are
                      // accepted from this point on. A false result replies with an AuthException
                      // instead.
                      RoutingConnection.this.authenticated = true;
                      response.setSuccess(true);
                      listener.addConnection(RoutingConnection.this);
                  } else {
                      response.setSuccess(false);
                      response.setException(new AuthException("Wrong password!"));
                  }
             }catch(Exception ex) {
                 response.setSuccess(false);
                 response.setException(ex);
             }
             response.send();
         }


        /**
         * Only the version check decides success. On success, versionChecked opens the way for
         * name exchange; a failed check leaves the flag unchanged.
         */
        public void handleHandshake(HandshakeRequest handshakeRequest) {
            HandshakeResponse response = (HandshakeResponse)handshakeRequest.getResponse();
            try {
                MessageConverter.checkClientVersion(handshakeRequest);
                response.setSuccess(true);
                RoutingConnection.this.versionChecked = true;
            } catch (Exception ex) {
                response.setSuccess(false);
                response.setException(ex);
            }
            response.send();
        }

        /**
         * Delivers a routed message. A local target goes to the message's session key queue; any
         * other goes to "proxy$" plus the target name. Delivery failures are rerouted to the
         * unroutable queue with the reason in JMS_ILINK_UR_REASON. The reply is still success,
         * with delay left at 0 when the first send fails, unless the reroute fails too.
         */
        public void handleRoutingEnvelope(RoutingEnvelope re) {
        SendMessageResponse response = (
                   SendMessageResponse) re.getResponse();
               // Before authentication the message is neither delivered nor rerouted; the peer
               // gets a failure reply.
               if (!authenticated) {
                   response.setSuccess(false);
                   response.setException(new Exception("Authentication failure!"));
                   response.send();
                   return;
               }
               long delay = 0;
               JmsMessage msg = re.getMessage();
               // The whole delivery, including any reroute, holds the sessions lock, so cached
               // senders are not closed or swapped underneath it.
               synchronized (sessions) {
                   String name = null;
                   try {
                       msg.removeProperty("JMS_ILINK_SWAPID");
                       msg.removeProperty("JMS_ILINK_ASID");
                       // messages for another server go to that server's proxy queue
                       if (msg.getTargetName().equals(Kernel.getInstance().getHostName())) {
                           name = msg.getSessionKey();
                       } else {
                           // For example, with local host "alpha", a target of "beta" gives the
                           // queue name "proxy$beta", while a target of "alpha" uses
                           // msg.getSessionKey() instead.
                           name = "proxy$" + msg.getTargetName();
                       }
                       delay = invokeProxy(name,
                                           msg);
                   } catch (QueueException ex) {
                       // Unlike the other failure cases, a QueueException keeps the cached sender.
                       // A system queue is not rerouted here, and no error is recorded, so the
                       // reply still reports success.
                       if (!queueService.isSystemQueue(name)) {
                           try {
                               msg.setStringProperty(
                                       "JMS_ILINK_UR_REASON", ex.toString());
                               invokeProxy(RoutingSubsystem.unroutableQueue, msg);
                           } catch (Exception ex2) {
                               response.setException(ex2);
                           }
                       }
                   } catch (QueueOperationException qe) {
                       // Drops the cached sender for name so the next message opens a fresh one.
                       if (name != null) {
                           sessions.remove(name);
                       }
                       if (!queueService.isSystemQueue(name)) {
                           try {
                               msg.setStringProperty(
                                       "JMS_ILINK_UR_REASON", qe.toString());
                               invokeProxy(RoutingSubsystem.unroutableQueue, msg);
                           } catch (Exception ex2) {
                               response.setException(ex2);
                           }
                       }

                   } catch (QueueStateException qe) {
                       if (name != null) {
                           sessions.remove(name);
                       }
                       if (!queueService.isSystemQueue(name)) {
                           try {
                               msg.setStringProperty(
                                       "JMS_ILINK_UR_REASON", qe.toString());
                               invokeProxy(RoutingSubsystem.unroutableQueue, msg);
                           } catch (Exception ex2) {
                               response.setException(ex2);
                           }
                       }
                   } catch (Exception ex) {
                       // Any other exception is always rerouted, even for a system queue, and its
                       // cached sender is dropped.
                       if (name != null) {
                           sessions.remove(name);
                       }
                       try {
                           msg.setStringProperty(
                               "JMS_ILINK_UR_REASON", ex.toString());
                           invokeProxy(RoutingSubsystem.unroutableQueue, msg);
                       } catch (Exception ex2) {
                           response.setException(ex2);
                       }
                   }
               }
               // For example, a first send returning delay 50 replies success with delay 50. If
               // the first send throws and the reroute works, the reply is success with delay 0.
               // If the reroute throws too, the reply is a failure carrying the reroute's
               // exception.
               response.setSuccess(response.getError() == null);
               response.setDelay(delay);
               response.send();
    }
    }

}
