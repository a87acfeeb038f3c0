/*
 * Blocking counterpart of the connector. connect builds a socket through the socket factory, wraps
 * it in a BlockingConnection, initializes the configured protocol handler and registers the
 * connection with the manager. It then dispatches a ConnectionReaderTask for that connection on
 * the kernel thread pool. The reader task also serves as the liveness check, since connect returns
 * early while the task reports it should run. disconnect unregisters from the timer and cancels
 * the task.
 */
package errors;

import connection.BlockingConnection;
import connection.ConnectionManager;
import connection.ConnectionReaderTask;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.sf.SocketFactory;

import app.endpoint.NamedServiceConfig;
import app.threadpool.PoolManager;
import listeners.ProtocolHandler;

import java.net.Socket;

/**
 * 阻塞时连接器
 */
public class SyncConnector extends AbstractConnector
{
    SocketFactory socketFactory;
    AbstractNetworkSubsystem network;
    PoolManager threadPool;
    ConnectionManager connectionManager;
    /**
     * Reader task of the latest connection, or null before the first success and after a failed
     * attempt.
     */
    ConnectionReaderTask connection = null;

    /**
     * 创建阻塞连接器
     * @param config 连接配置
     * @param socketFactory socket工厂
     */
    public SyncConnector(NamedServiceConfig config, SocketFactory socketFactory)
    {
        super(config);

        this.socketFactory = socketFactory;
        this.network = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
        this.threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
        this.connectionManager = network.getScheduler();
    }

    /**
     * 基于阻塞的连接
     */
    public synchronized void connect()
    {
        // A reader task that should still run means the connection is up, so timer ticks do
        // nothing.
        if (connection != null && connection.shouldRun())
            return;

        try
        {
            // Queue name and priority are passed along with the configured buffer sizes.
            Socket socket = socketFactory.createSocket(getConfig().getQueueName(), getConfig().getPriority(),
                    getConfig().getSendBufferSize(), getConfig().getReceiveBufferSize());
            BlockingConnection conn = new BlockingConnection(socket);

            try
            {
                ProtocolHandler protocolHandler = getConfig().getHandlerFactory();

                conn.setHandler(protocolHandler);
                conn.setConfig(getConfig());
                protocolHandler.initialize(conn);

                connectionManager.add(conn);

                this.connection = new ConnectionReaderTask(conn);
                threadPool.dispatch(connection);
            }
            catch (ConnectionException e)
            {
                // A handler that rejects initialization gets its connection stopped; the field
                // keeps its previous task and no error escapes.
                conn.stop();
            }
            catch (Exception e)
            {
                // Other failures stop the connection and are rethrown to the outer catch, which
                // clears the reader task.
                conn.stop();
                throw e;
            }
        }
        catch (Exception e)
        {
            // Socket creation failures land here too, so the next timer tick retries from scratch.
            this.connection = null;
        }
    }

    /**
     * 断开连接
     */
    public void disconnect()
    {
        super.disconnect();

        // Cancels the reader task of the latest connection, if there is one.
        if (connection != null)
            connection.cancel();
    }
}
