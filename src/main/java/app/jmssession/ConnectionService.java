/*
 * Acts as the server side of one client connection. The constructor looks up the kernel services
 * by name and builds a blocking or NIO reader and writer pair around a shared outbound
 * RequestChannel. It also starts the negotiation timer when a timeout is set. The reader passes
 * each incoming request to deliver, which queues a ReceiveTask on the connection pool, and the
 * task hands the request to RequestHandler. Most handlers require the handshake first, and
 * session-level work also needs the AuthKey and Auth exchange. close tears down the client id,
 * timer, outbound channel, temporary queues and sessions, and does this once.
 */
package app.jmssession;

import dispatch.Acknowledgement;
import dispatch.DispatchClosedException;
import dispatch.MessageSink;
import dispatch.RequestChannel;
import dispatch.Signal;

import app.kernel.Attribute2;
import app.kernel.Entity;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;

import auth.AuthManager;
import auth.ConnectionContext;
import auth.ConnectionCounter;

import com.evvodex.Kernel;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.MetaData;
import com.evvodex.naming.NamingSubsystem;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.NetworkHandler;
import com.evvodex.net.NetworkTask;

import connection.Connection2;
import connection.NioConnection;

import protocol.AbstractRequestHandler;
import protocol.ConnectionStartRequest;
import protocol.ConnectionStartResponse;
import protocol.ConnectionStopRequest;
import protocol.ConnectionStopResponse;
import protocol.SetClientIdRequest;
import protocol.SetClientIdResponse;
import protocol.MetaDataRequest;
import protocol.MetaDataResponse;
import protocol.SessionRequest;
import protocol.CloseSessionRequest;
import protocol.CloseSessionResponse;
import protocol.ClientIdRequest;
import protocol.ClientIdResponse;
import protocol.AuthKeyRequest;
import protocol.AuthKeyResponse;
import protocol.DeleteDestinationRequest;
import protocol.DeleteDestinationResponse;
import protocol.CreateSessionRequest;
import protocol.CreateSessionResponse;
import protocol.HandshakeRequest;
import protocol.HandshakeResponse;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.jms.JMSException;
import javax.jms.JMSSecurityException;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import app.core.MessageConverter;
import app.queue.QueueSubsystem;
import subscription.SubscriptionScheduler;

/**
 * <p>
 * 服务端的连接代理。每个客户连接都映射为一个ConnectionService对象，
 * 客户请求通过线程池中的接收任务交给请求处理器处理
 * </p>
 */
public class ConnectionService implements MessageSink {
    static Logger log = Logger.getLogger("service.ConnectionService");
    Subsystem jmsService; //JMS服务。用于注册ClientID等内部操作
    NamingSubsystem namingService; //命名服务。用于定位运行时JMS对象
    AbstractNetworkSubsystem networkService; //网络服务
    AuthManager securityService; //权限验证服务
    SubscriptionScheduler timerService; //定时器服务。用于控制连接创建后的协商超时
    PoolManager threadPool;  //线程池管理对象
    QueueSubsystem queueService; //队列服务

    /**
     * Set once by close. ReceiveTask checks it before it is run and again inside run, so requests
     * still queued after close are dropped.
     */
    boolean closed; //是否已经关闭
    /**
     * Holds the state from the last start or stop request. setStarted passes a change to every
     * registered session, and new sessions copy it when they are created.
     */
    boolean started; //连接是否已经启动
    /**
     * Indexed by session id. The session loops in close and setStarted start at index 1, and close
     * removes slot 0 on its own after the loop.
     */
    NetworkTask sessions; //客户的会话列表
    NetworkHandler transport; //网络写交换机
    RequestChannel outbound; //写队列
    /**
     * Stays null until handleAuth succeeds. Every handler that reads it checks authenticated
     * first.
     */
    ConnectionContext principal; //认证后的会话上下文
    /**
     * Holds the names returned by createTemporaryQueue. handleDeleteDestination accepts only names
     * in this list, and close purges and unbinds each one.
     */
    ArrayList temporaryDestinations; //所有客户创建的临时队列

    RequestHandler requestHandler; //客户请求处理器，在收到每个请求都会调用
    /**
     * Holds the host-qualified id built in handleSetClientId. It is reset to null when any
     * registration step there throws, and close removes it from the JMS service only when it is
     * non-null.
     */
    String clientId; //客户ID
    String host; //客户主机名
    /**
     * Stays false after a failed version check, so every guarded handler keeps refusing until a
     * later handshake succeeds.
     */
    boolean versionChecked; //是否已经通过版本检查。在协商成功时，该属性被设为true
    boolean authenticated; //是否认证成功。在客户登录时，此属性被设为true
    /**
     * Set by handleAuthKey and read again by handleAuth, so the key request must come before the
     * credential.
     */
    String username; //该连接的认证用户名
    /**
     * Holds the key created for the resolved user name in handleAuthKey. handleAuth passes it back
     * to the connection counter together with the client credential.
     */
    Serializable token; //认证令牌
    String description; //连接详细描述

    Configuration adminInfo;
    Pool pool; //接收队列线程池
    /**
     * A value of zero or less turns the negotiation timer off, both when scheduling in the
     * constructor and when unscheduling in close.
     */
    long timeoutMs; //客户端协商超时时间
    /**
     * Holds the management view of this connection. The handlers write its started, user and
     * login_time properties and add or remove one session<id> child per session, and close clears
     * it.
     */
    Entity connectionContext; //该连接的详细信息Entity对象

    /**
     * 构造函数
     * @param connection 该连接的Entity对象
     * @param cfg 连接对象
     */
    ConnectionService(Entity connection, Connection2 cfg) {
        this.connectionContext = connection;
        this.closed = false; //初始状态为未关闭
        this.started = false; //初始状态为未启动
        this.temporaryDestinations = new ArrayList();
        this.clientId = null; //初始状态为无客户端ID
        this.versionChecked = false; //初始状态为未验证版本
        this.authenticated = false; //初始状态为未认证
        this.username = null;
        this.token = null;
        // Read from the connection config and kept, because close has to unschedule with the same
        // interval it was scheduled with.
        this.timeoutMs = cfg.getConfig().getTimeout(); //客户协商超时时间
        this.description = cfg.toString(); //连接详细信息
        this.host = cfg.getHostName2(); //主机名
        this.requestHandler = new RequestHandler(); //创建客户请求处理器
        // Each kernel service is fetched by its registered name and cast to the expected type. A
        // name that resolves to another type fails here with ClassCastException.
        this.jmsService = (Subsystem) Kernel.getInstance().
                               getService(
                                       "kernel$jms"); //设置jms服务实例
        this.networkService = (AbstractNetworkSubsystem) Kernel.getInstance().
                              getService(
                                      "kernel$network"); //设置网络服务实例
        this.namingService = (NamingSubsystem) Kernel.getInstance().
                             getService("kernel$naming"); //设置命名服务实例
        this.securityService = (AuthManager) Kernel.getInstance().
                               getService("kernel$security"); //设置安全服务实例
        this.timerService = (SubscriptionScheduler) Kernel.getInstance().
                            getService("kernel$timer"); //设置定时器服务实例
        this.threadPool = (PoolManager) Kernel.getInstance().
                          getService("kernel$threadpool"); //设置线程池管理器实例
        this.queueService = (QueueSubsystem) Kernel.getInstance().
                            getService("kernel$queue"); //设置队列服务实例

        // Both readers and every SessionService created later share this outbound channel, and its
        // listener is set to the writer below.
        this.outbound = new RequestChannel(1); //创建写队列
        // Any transport string other than blocking takes the NIO branch, which casts cfg to
        // NioConnection.
        if (cfg.getTransport().equals("blocking")) { //判断是否阻塞方式
            this.transport = new SyncNetWriter(cfg); //阻塞模式下的网络写交换机
            this.sessions = new SyncNetReader(this.outbound, cfg); //阻塞模式下的会话队列
        } else {
            this.transport = new AsyncNetWriter(cfg); //非阻塞模式下的网络写交换机
            this.sessions = new AsyncNetReader(this.outbound, (NioConnection) cfg); //非阻塞模式下的会话队列
        }
        // The wiring must be complete before cfg.setReader hands the reader to the connection.
        // Once it is, the reader sends parsed requests to this object and packets go to the
        // writer.
        this.outbound.setListener(transport); //设置网络写交换机
        this.sessions.setSink(this); //设置消息处理器为本类
        this.sessions.setPacketHandler(this.transport); //设置网络写交换机
        cfg.setReader(sessions); //往连接对象设置会话队列
        // This pool name must match the one ReceiveTask reports from getPoolName.
        this.pool = threadPool.getPool("ServiceConnectionPOOL"); //从线程池管理器得到接收队列线程池

        if (this.timeoutMs > 0) { //如果设置了协商超时
            // The writer is registered with the timer here, and close unschedules the same
            // interval and writer pair.
            timerService.schedule(this.timeoutMs, transport, true); //将该连接加入协商定时器
        }
    }

    /**
     * 判断连接是否已经关闭
     * @return boolean 是否关闭
     */
    public boolean isClosed() {
        return this.closed;
    }

    /**
     * 关闭连接，包括关闭所有附加在该连接上的JMS会话和临时队列
     */
    public void close() {
        if (log.isDebugEnabled()) {
            log.debug("ConnectionService being closed");
        }

        // The flag is set before any teardown, so a second call returns at once and queued
        // ReceiveTasks stop running.
        if (this.closed) {
            return;
        }
        this.closed = true;

        if (this.clientId != null) { //从JMS服务清除向该连接注册的ClientID
            this.jmsService.removeClientId(this.clientId);
        }

        if (this.timeoutMs > 0) {
            // Removes the writer from the timer with the interval it was scheduled under in the
            // constructor.
            this.timerService.unschedule(this.timeoutMs, this.transport);
        }

        //将关闭消息加入发送队列
        this.outbound.abort(new DispatchClosedException(
                "Close connection!"));
        // Each temporary queue is purged and then unbound. A failure is only logged at WARN, so
        // the rest of the queues are still processed.
        for (int i = 0; i < this.temporaryDestinations.size(); i++) {
            try {
                String tmpQueueName = (String) this.temporaryDestinations.get(i);
                this.queueService.purgeQueue(tmpQueueName);
                this.namingService.unbindQueue(tmpQueueName);
            } catch (Exception e1) {
                if (log.isEnabledFor(Priority.WARN)) {
                    log.warn(
                            new StringBuffer().append("Exception:").append(
                                    e1.getMessage())
                            .toString());
                }
            }
        }
        this.temporaryDestinations.clear();
        // Sessions from index 1 upward are closed when present and removed from the table, and
        // slot 0 is removed after the loop.
        for (int i = 1; i < this.sessions.size(); i++) {
            SessionService session = (SessionService) this.sessions.
                                     get(i);
            if (session != null) {
                session.close();
            }
            this.sessions.remove(i);
        }
        this.sessions.remove(0);
        // Clears the management entity last, once the queues and sessions it describes are gone.
        this.connectionContext.clear();
    }

    private void setStarted(boolean newStarted) {
        // Returns at once when the state does not change, so repeated start or stop requests do
        // not touch the sessions.
        if (this.started == newStarted) {
            return;
        }
        this.started = newStarted;
        // Every non-null session from index 1 upward gets setSuspended with the new started value.
        for (int i = 1; i < sessions.size(); i++) {
            SessionService session = (SessionService) this.sessions.
                                     get(i);
            if (session != null) {
                session.setSuspended(this.started);
            }
        }
    }

    /**
     * 将客户传入的请求加入接收队列
     * @param ack 客户请求
     */
    public void deliver(Acknowledgement ack) {
        // The request is not handled on the caller's thread; it is wrapped in a ReceiveTask and
        // submitted to the connection pool.
        this.pool.submit(new ReceiveTask(ack));
    }

    public String toString() {
        return this.description;
    }

    /**
     * 定义接收队列，当收到客户请求时，该Task会调用请求处理器来处理该请求
     */
    private class ReceiveTask implements Task {
        /**
         * Holds the incoming request to be handled, not a connection.
         */
        Acknowledgement connection;

        ReceiveTask(Acknowledgement connection) {
            this.connection = connection;
        }

        public boolean shouldRun() {
            // Lets the pool skip tasks that were queued before close. run repeats the check
            // because close may run between the two checks.
            return !closed;
        }

        public boolean isLongRunning() {
            // Each request is short work, so the task reports itself as not long-running.
            return false;
        }

        public String getPoolName() {
            // Must match the pool name taken from the thread pool manager in the constructor.
            return "ServiceConnectionPOOL";
        }

        public String getDescription() {
            // Describes the task by the request's class name.
            return connection.getClass().getName();
        }

        public void cancel() {
        }

        /**
         * 处理客户请求，将请求处理器交给该请求
         */
        public void run() {
            // A request that reaches here after close is dropped with no reply.
            if (closed) {
                return;
            }
            //调用客户请求处理器来处理该请求
            connection.handle(ConnectionService.this.requestHandler);
        }
    }

    /**
     * 客户请求处理器
     */
    class RequestHandler extends AbstractRequestHandler {

        /**
         * 收到该消息，表明客户请求关闭一个会话。
         * 将该会话从sessions中移除并关闭，回复客户
         * @param request CloseSessionRequest
         */
        public void handleCloseSession(CloseSessionRequest request) {
            // Only authentication is checked here, not the handshake. An unknown session id is
            // answered with a JMSException that names the id.
            CloseSessionResponse response = (CloseSessionResponse)request.getResponse();

            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }
            SessionService session = (SessionService) ConnectionService.this.sessions.
                                     get(request.
                                          getSessionId());
            if (session == null) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        "Session not found: " + request.getSessionId()));
                response.send();
                return;
            }

            // The session is taken out of the table before it is closed, so later SessionRequests
            // for this id are refused. The session counter is decremented and the session<id>
            // child is removed after the reply is sent.
            ConnectionService.this.sessions.remove(request.getSessionId());
            session.close();
            response.setSuccess(true);
            ConnectionService.this.principal.getCounters().decrementSessions();
            response.send();
            ConnectionService.this.connectionContext.removeChild("session" +
                    request.getSessionId());
        }

        /**
         * 收到会话请求，将请求交给目标会话
         * @param msg SessionRequest
         */
        public void handleSessionRequest(SessionRequest msg) {
            // There is no version or auth check here. Sessions are registered only by
            // handleCreateSession, which checks both.
            SessionService session = (SessionService) ConnectionService.this.sessions.
                                     get(msg.
                                          getSessionId());
            if (session == null) {
                // An unknown id is refused with a message that names it, and nothing is forwarded.
                msg.refuse("Session not found: " + msg.getSessionId());
                return;
            }
            session.deliver(msg);
        }

        /**
         * 设置该连接为启动状态
         * @param request ConnectionStartRequest
         */
        public void handleConnectionStart(ConnectionStartRequest request) {
            // The state changes before the reply. The started property is written after the reply,
            // and a failure there is only printed, not reported to the client.
            ConnectionService.this.setStarted(true);
            ConnectionStartResponse response = (ConnectionStartResponse)
                                               request.getResponse();
            response.setSuccess(true);
            response.send();
            Attribute2 started = connectionContext.getProperty(
                    "started");
            try {
                started.setValue(new Boolean(true));
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }

        /**
         * 设置该连接为停止状态
         * @param request ConnectionStopRequest
         */
        public void handleConnectionStop(ConnectionStopRequest request) {
            // Mirrors handleConnectionStart: suspend state, then the reply, then the started
            // property is set to false.
            ConnectionService.this.setStarted(false);
            ConnectionStopResponse response = (ConnectionStopResponse)
                                              request.getResponse();
            response.setSuccess(true);
            response.send();
            Attribute2 started = connectionContext.
                                         getProperty("started");
            try {
                started.setValue(new Boolean(false));
            } catch (Exception ex1) {
                ex1.printStackTrace();
            }
        }

        /**
         * 收到该消息，表明客户请求创建一个消息消费者。如果当前版本没有协商或者
         * 没有通过认证，则回传错误。否则向队列服务请求该队列
         * @param request CreateConsumerRequest
         */
        public void handleCreateConsumer(protocol.CreateConsumerRequest request) {
            // After the handshake and auth guards, the queue is created through the queue service
            // with the principal. Any failure is answered with a JMSException built from the
            // exception's toString.
            protocol.CreateConsumerResponse response = (protocol.
                    CreateConsumerResponse)
                                                    request.getResponse();

            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            try {
            	//得到一个队列对象
                ConnectionService.this.queueService.createQueue(
                        request.getQueueName(), ConnectionService.
                        this.principal);
                response.setSuccess(true);
            } catch (Exception e2) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e2.toString()));
            }

            //回复客户创建状态
            response.send();
        }

        /**
         * 收到该消息，表明客户请求创建一个新的会话队列。如果当前版本没有协商或者
         * 没有通过认证，这回传回错误。如果一切正常，在该连接下，创建一个新的会话队列，
         * 向客户回复创建状态。出错，回复错误信息
         * @param request CreateSessionRequest
         */
        public void handleCreateSession(CreateSessionRequest request) {
            CreateSessionResponse response = (CreateSessionResponse)
                                             request.getResponse();

            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            try {
                // The session counter is incremented before the id is taken. An exception from
                // here on is answered as a failed creation.
                ConnectionService.this.principal.getCounters().incrementSessions();
                //取号与注册须在同一锁内完成，否则并发创建的会话会拿到相同的编号
                synchronized (ConnectionService.this.sessions) {
                int sessionId = ConnectionService.this.sessions.nextId();

                Entity senConn = null;

                // The entity is named session plus the id; for example id 3 gives session3, the
                // same name handleCloseSession later removes.
                senConn = new Entity("session" + sessionId,
                        "session" +
                        sessionId);
                ConnectionService.this.connectionContext.
                        addChild(senConn);
                // Failures while adding attributes are only printed, so the session is still
                // created and registered.
                try {
                    Attribute2 isTrans = new Attribute2(
                            "transacted");

                    senConn.addProperty(isTrans.getName(),
                                        isTrans);
                    isTrans.setType(Boolean.class);
                    isTrans.setDescription("事务会话");
                    isTrans.setValue(new Boolean(request.isTransacted()));

                    Attribute2 ak_mode = new Attribute2(
                            "ack_mode");

                    senConn.addProperty(ak_mode.getName(),
                                        ak_mode);
                    ak_mode.setType(String.class);
                    ak_mode.setDescription("应答模式");
                    // Maps the ack mode to a label: 1 gives Auto Ack, 2 gives Client Ack, and any
                    // other value, for example 3, gives Dup Ack.
                    if (request.getAckMode() == 1) {
                        ak_mode.setValue("Auto Ack");
                    } else if (request.getAckMode() == 2) {
                        ak_mode.setValue("Client Ack");
                    } else {
                        ak_mode.setValue("Dup Ack");
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

                // The session shares the connection's outbound channel and its entity child. It
                // copies the current started state before it is registered, so it starts
                // consistent with the connection.
                SessionService session = new SessionService(
                        ConnectionService.this.principal,
                        sessionId, request.isTransacted(), request.getAckMode(),
                        ConnectionService.this.outbound, senConn);

                session.setSuspended(ConnectionService.
                                     this.started);
                ConnectionService.this.sessions.registerSink(session);
                response.setSuccess(true);
                // The id sent to the client is the key that SessionRequest and CloseSessionRequest
                // later use to find this session.
                response.setSessionId(sessionId);
                }
            } catch (Exception e2) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e2.toString()));
            }

            //回复客户创建状态
            response.send();
        }

        /**
         * 收到该消息，表明客户请求创建一个临时队列。如果当前版本没有协商或者
         * 没有通过认证，这回传回错误。如果一切正常，向队列服务请求创建一个临时队列，
         * 记录该队列名并回复给客户。出错，回复错误信息
         * @param request TemporaryDestinationRequest
         */
        public void handleTemporaryDestination(protocol.TemporaryDestinationRequest
                              request) {
            protocol.TemporaryDestinationResponse
                    response =
                    (protocol.TemporaryDestinationResponse)
                    request.getResponse();

            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            try {
                // The temporary-queue counter is incremented first. The generated name is then
                // recorded, so only this connection can delete the queue and close can clean it
                // up.
                ConnectionService.this.principal.getCounters().incrementTemporaryQueues();
                //向队列服务请求创建临时队列
                String name = ConnectionService.this.queueService.
                              createTemporaryQueue();

                ConnectionService.this.temporaryDestinations.
                        add(name);
                //将队列名告诉客户
                response.setSuccess(true);
                // The client learns the generated name only from this reply.
                response.setDestinationName(name);
            } catch (Exception e2) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e2.toString()));
            }

            //回复客户创建状态
            response.send();
        }

        /**
         * 收到该消息，表明客户请求删除一个队列，如果当前版本没有协商或者
         * 没有通过认证，这回传回错误。如果一切正常，清空该队列，并将该
         * 队列从命名服务中解除
         * @param request DeleteDestinationRequest
         */
        public void handleDeleteDestination(DeleteDestinationRequest request) {
            DeleteDestinationResponse response = (
                    DeleteDestinationResponse)
                    request.getResponse();

            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            try {
                String name = request.getQueueName();
                // Only temporary queues created by this connection can be deleted. Any other name
                // fails with Temporary queue not found.
                if (!ConnectionService.this.temporaryDestinations.contains(name)) {
                    throw new JMSException("Temporary queue not found: " + name);
                }
                // Purge, unbind, forget the name, then decrement. If purge or unbind throws, the
                // name stays in the list and close tries again.
                ConnectionService.this.queueService.purgeQueue(
                        name);
                ConnectionService.this.namingService.
                        unbindQueue(name);
                ConnectionService.this.
                        temporaryDestinations.remove(name);
                response.setSuccess(true);
                ConnectionService.this.principal.getCounters().decrementTemporaryQueues();

            } catch (Exception e2) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e2.toString()));
            }

            //回复客户删除状态
            response.send();
        }

        /**
         * 收到该消息，表明客户请求得到当前连接的客户ID。如果当前版本没有协商或者
         * 没有通过认证，这回传回错误。向客户回复客户ID
         * @param request ClientIdRequest
         */
        public void handleClientId(ClientIdRequest request) {
            ClientIdResponse response = (ClientIdResponse)
                                        request.getResponse();

            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            // Returns the id stored on the principal, which handleSetClientId sets to the
            // host-qualified form.
            response.setSuccess(true);
            response.setClientId(ConnectionService.this.
                                            principal.getClientId());
            response.send();
        }

        /**
         * 收到该消息，表明客户请求设置当前连接的客户ID。如果当前版本没有协商或者
         * 没有通过认证，这回传回错误
         * @param request SetClientIdRequest
         */
        public void handleSetClientId(SetClientIdRequest request) {
            SetClientIdResponse response = (
                    SetClientIdResponse)request.getResponse();
            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            // The requested id is qualified with the kernel host name; for example orders on host
            // nodeA becomes orders@nodeA.
            ConnectionService.this.clientId = new StringBuffer().append(
                    request.getClientId())
                    .append("@").append(Kernel.getInstance().getHostName()).
                    toString();
            try {
                // The steps run in order: start the security session, register the id with the JMS
                // service, then store it on the principal. An exception at any step resets
                // clientId and sends a failure.
                ConnectionService.this.securityService.
                        startSession(
                                ConnectionService.
                                this.principal.getSession());
                ConnectionService.this.jmsService.
                        addClientId(
                                ConnectionService.
                                this.clientId);

                ConnectionService.this.principal.setClientId(
                        ConnectionService.this.clientId);
                response.setSuccess(true);
                response.setClientId(ConnectionService.this.clientId);

            } catch (Exception e1) {
                ConnectionService.this.clientId = null;
                response.setSuccess(false);
                response.setException(new JMSException(
                        e1.toString()));
            }
            response.send();
        }

        /**
         * 收到该消息，表明客户请求得到当前连接的Meta Data。如果当前版本没有协商或者
         * 没有通过认证，这回传回错误。向客户回复Meta Data
         * @param request MetaDataRequest
         */
        public void handleMetaData(MetaDataRequest request) {
            // A fresh MetaData is built for every request, even when a guard then rejects it.
            MetaData metaData =
                    new MetaData();

            MetaDataResponse response = (MetaDataResponse)
                                        request.getResponse();

            //验证是否通过版本协商
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }
            //验证是否认证成功
            if (!ConnectionService.this.authenticated) {
                response.setSuccess(false);
                response.setException(
                        new JMSSecurityException(
                                "not authenticated"));

                response.send();
                return;
            }

            response.setSuccess(true);
            response.setMetaData(metaData);
            response.send();
        }

        /**
         * 收到该消息，表明客户提交认证信息。如果当前版本没有协商，回传错误。
         * 验证通过后创建会话上下文，并记录登录用户和时间
         * @param request AuthRequest
         */
        public void handleAuth(protocol.AuthRequest request) {
            protocol.AuthResponse response = (protocol.
                    AuthResponse)
                                      request.getResponse();

            // Requires only the handshake, since authentication is what this handler sets up. It
            // relies on handleAuthKey having set username and token.
            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }

            try {
                ConnectionCounter connCounter = ConnectionService.this.
                        jmsService.
                        getConnectionCounter();

                // The stored user name is resolved by the security service before the connection
                // counter checks the token and credential against it.
                String testUserName = ConnectionService.this.
                                      securityService.resolveUserName(ConnectionService.
                        this.username);
                if (connCounter.authenticate(ConnectionService.this.
                                                  token, request.getCredential(),
                                                  testUserName)) {
                    response.setSuccess(true);
                    // The principal is built from the user name, the fixed type JMS and the
                    // connection description. Only after that is authenticated set to true.
                    ConnectionService.this.principal =
                            ConnectionService.this.securityService.
                            createMessage(
                                    ConnectionService.this.username, "JMS",
                                    ConnectionService.this.description);
                    ConnectionService.this.authenticated = true;
                    Attribute2 user = ConnectionService.this.
                                           connectionContext.
                                           getProperty("user");
                    Attribute2 logintime = ConnectionService.this.
                                           connectionContext.
                                           getProperty("login_time");
                    try {
                        user.setValue(
                                ConnectionService.this.username);
                        // The login time is formatted in the MEDIUM date and time style for
                        // Locale.CHINA. A failure writing these properties is printed and does not
                        // undo the login.
                        logintime.
                                setValue(DateFormat.getDateTimeInstance(
                                        DateFormat.MEDIUM,
                                        DateFormat.MEDIUM,
                                        Locale.CHINA).
                                  format(new Date()));
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else {
                    // A wrong credential is logged at WARN with only the user name, and answered
                    // with a JMSSecurityException.
                    if (log.isEnabledFor(Priority.WARN)) {
                        log.
                                warn(new StringBuffer().
                                     append("The password ").
                                     append(ConnectionService.this.
                                            username).
                                     append(" provided is invalid.")
                                     .
                                     toString());
                    }
                    response.setSuccess(false);
                    response.setException(
                            new JMSSecurityException("invalid password"));
                }

            } catch (Exception e2) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e2.toString()));
            }

            //回复客户认证状态
            response.send();
        }

        /**
         * 收到该消息，表明客户请求得到当前连接的Authentication Key。如果当前版本没有协商，
         * 则回传错误。向客户回复Authentication Key
         * @param request AuthKeyRequest
         */
        public void handleAuthKey(AuthKeyRequest request) {
            AuthKeyResponse response = (AuthKeyResponse)
                                       request.getResponse();

            if (!ConnectionService.this.versionChecked) {
                response.setSuccess(false);
                response.setException(
                        new JMSException(
                                "Protocol version not checked"));

                response.send();
                return;
            }

            try {
                // The user name is stored before the host check, so it stays set even when
                // checkLoginHost throws.
                ConnectionService.this.username = request.getUserName();
                //check username and host match
                securityService.checkLoginHost(username,host);

                ConnectionCounter connCounter = ConnectionService.this.
                        jmsService.
                        getConnectionCounter();

                String testUserName = ConnectionService.this.
                                      securityService.resolveUserName(ConnectionService.
                        this.username);

                // The key is created for the resolved name and kept in token for the Auth request
                // that follows.
                ConnectionService.this.token = connCounter.createKey(
                        testUserName);
                response.setSuccess(true);
                response.setKey(ConnectionService.this.token);
            } catch (Exception e2) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e2.toString()));
            }

            //回复客户
            response.send();
        }

        /**
         * 收到该消息，表明客户请求与服务器进行协商。根据版本协议，服务器和客户之间进行交流。成功，设置版本标志为true
         * @param request HandshakeRequest
         */
        public void handleHandshake(HandshakeRequest request) {
            HandshakeResponse response = (
                    HandshakeResponse)request.getResponse();
            try {
                // Any exception from the version check is sent back as a JMSException and leaves
                // versionChecked unchanged.
                MessageConverter.checkClientVersion(
                        request);
                response.setSuccess(true);
                ConnectionService.this.versionChecked = true;
            } catch (Exception e1) {
                response.setSuccess(false);
                response.setException(new JMSException(
                        e1.toString()));
            }

            response.send();
        }

        /**
         * Signals are accepted and ignored.
         */
        public void handleSignal(Signal signal) {
        }

    } //end of RequestHandler

}
