/*
 * Opens a non-blocking TCP connection to the configured address and wires it into the network
 * subsystem. connect opens a fresh SocketChannel, applies the buffer sizes and starts the connect.
 * If the connect completes at once, setupConnection runs directly; otherwise the channel is
 * registered with the shared selector for OP_CONNECT with a FinishConnectTask as its attachment,
 * and that task completes the handshake. setupConnection wraps the channel in an NioConnection,
 * initializes the configured protocol handler, adds the connection to the manager and registers it
 * for OP_READ with an AsyncReader. connect and FinishConnectTask.run both lock the connector, so a
 * reconnect and a late completion do not interleave.
 */
package errors;

import I18N.I18NTools;

import connection.ConnectionManager;
import connection.NioConnection;

import app.endpoint.NamedServiceConfig;
import app.listener.AsyncReader;
import listeners.ProtocolHandler;

import com.evvodex.Kernel;
import com.evvodex.net.AbstractNetworkSubsystem;
import com.evvodex.net.sf.SocketFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

/**
 * 基于nio的非阻塞连接器
 */
public class NonBlockingConnector extends AbstractConnector
{
    static Logger log = Logger.getLogger("net.AsyncTCPConnector");

    SocketFactory socketFactory;
    AbstractNetworkSubsystem network;
    ConnectionManager connectionManager;
    /**
     * Shared selector the channel registers with, first for connect and then for read.
     */
    Selector selector;
    /**
     * Current channel; connect replaces it on each attempt, and FinishConnectTask compares against
     * it to spot stale tasks.
     */
    SocketChannel channel;

    /**
     * 非阻塞的连接
     * @param config 连接的配置
     * @param socketFactory socket工厂
     * @param selector  选择器
     */
    public NonBlockingConnector(NamedServiceConfig config, SocketFactory socketFactory, Selector selector)
    {
        super(config);

        this.selector = selector;
        this.channel = null;
        this.socketFactory = socketFactory;
        this.network = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
        this.connectionManager = network.getScheduler();
    }

    /**
     *基于nio的连接
     */
    public synchronized void connect()
    {
        // A channel still in the middle of connecting is not connected, so a tick during a slow
        // handshake closes it and starts over.
        if (channel != null && channel.isConnected())
            return;

        try
        {
            // The queue name serves as the host and the priority as the port.
            InetSocketAddress address = new InetSocketAddress(getConfig().getQueueName(), getConfig().getPriority());

            // Closing the old channel also cancels its selector registration.
            if (channel != null)
                channel.close();
            channel = SocketChannel.open();
            channel.configureBlocking(false);

            // Zero or negative sizes leave the socket defaults in place.
            if (getConfig().getSendBufferSize() > 0)
                channel.socket().setSendBufferSize(getConfig().getSendBufferSize());
            if (getConfig().getReceiveBufferSize() > 0)
                channel.socket().setReceiveBufferSize(getConfig().getReceiveBufferSize());

            channel.connect(address);

            // A non-blocking connect returns immediately; finishConnect then reports whether the
            // handshake has already completed.
            if (!channel.finishConnect())
                channel.register(selector, SelectionKey.OP_CONNECT, new FinishConnectTask());
            else
                setupConnection();
        }
        catch (Exception e)
        {
            // Failures are logged and the channel closed; a later connect() call opens a fresh channel.
            if (log.isEnabledFor(Priority.WARN))
                log.error(I18NTools.getString("com.evvodex", "LOG.46") + getConfig().getQueueName() + ":" + getConfig().getPriority() + " :" + e.toString());
            // The channel is left closed but not null, so the next connect finds it unconnected
            // and replaces it.
            if (channel != null)
            {
                try
                {
                    channel.close();
                } catch (IOException e1)
                {
                }
            }
        }
    }

    /**
     * 连接断开
     */
    public void disconnect()
    {
        // The timer is unregistered first so that later ticks do not reopen the channel closed
        // below.
        super.disconnect();

        if (channel != null)
        {
            try
            {
                channel.close();
            } catch (IOException e1)
            {
            }
        }
    }

    /**
     * 建立设置连接
     */
    private void setupConnection()
    {
        // The channel is already connected when this runs.
        NioConnection conn = new NioConnection(channel);

        try
        {
            // The handler is initialized with the new connection before the connection is
            // registered with the manager or the selector.
            ProtocolHandler protocolHandler = getConfig().getHandlerFactory();
            conn.setHandler(protocolHandler);
            conn.setConfig(getConfig());
            protocolHandler.initialize(conn);

            connectionManager.add(conn);
            // A channel has one key per selector, so this returns the key from the connect
            // registration with its interest changed to OP_READ; attach then replaces the
            // FinishConnectTask attachment with the reader.
            SelectionKey readKey = channel.register(selector, SelectionKey.OP_READ);
            readKey.attach(new AsyncReader(conn, readKey));
        }
        catch (Exception e)
        {
            // Any failure during setup stops the connection, and its stop closes the channel.
            conn.stop();
        }
    }

    /**
     * 完成连接
     */
    class FinishConnectTask implements Runnable
    {
        /**
         * Captures the channel that was current when connect created and registered this task.
         */
        private final SocketChannel target = channel;

        public FinishConnectTask()
        {
        }

        public void run()
        {
            synchronized (NonBlockingConnector.this)
            {
                // A task left over from an earlier attempt has nothing to finish.
                if (channel != target)
                    return;

                SelectionKey key = channel.keyFor(selector);
                // Clears the OP_CONNECT interest so the selector stops reporting the pending
                // connect.
                key.interestOps(key.interestOps() & ~SelectionKey.OP_CONNECT);

                try
                {
                    // A refused connection is logged and its channel closed, as in connect(); a
                    // later connect() starts over.
                    if (channel.finishConnect())
                        setupConnection();
                }
                catch (Exception e)
                {
                    if (log.isEnabledFor(Priority.WARN))
                        log.error(I18NTools.getString("com.evvodex", "LOG.46") + getConfig().getQueueName() + ":" + getConfig().getPriority() + " :" + e.toString());
                    try
                    {
                        channel.close();
                    } catch (IOException e1)
                    {
                    }
                }
            }
        }
    }
}
