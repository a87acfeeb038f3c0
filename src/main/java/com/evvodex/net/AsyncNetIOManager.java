/*
 * Runs sockets in non-blocking mode over one shared Selector. The constructor opens the selector
 * and hands a long-running selector task to the kernel thread pool. Listeners and connectors
 * created afterwards are built with that selector, and the task runs the Runnable attached to each
 * ready key. closeAll first closes every tracked listener and acceptor through the base class,
 * then stops the selector task.
 */
package com.evvodex.net;

import I18N.I18NTools;

import app.endpoint.NamedServiceConfig;
import app.endpoint.TcpEndpointConfig;
import app.listener.AbstractListener;
import app.listener.AsyncListener;
import app.threadpool.PoolManager;
import app.threadpool.Task;
import errors.AbstractConnector;
import errors.NonBlockingConnector;

import com.evvodex.Kernel;
import com.evvodex.net.sf.SocketFactory;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class AsyncNetIOManager extends ConnectionManager {
    static Logger log = Logger.getLogger("net.AsyncNetIOMgr");

    PoolManager threadPool;
    AbstractNetworkSubsystem subsystem = null;
    Selector selector;
    SelectorThread selectorThread;

    public AsyncNetIOManager() throws IOException {
        //初始化本地回调线程
        threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
        // Constructing SelectorThread opens the selector and assigns it to the outer field, so the
        // selector exists before any listener or connector can be created with it.
        selectorThread = new SelectorThread();
        threadPool.dispatch(selectorThread);
    }

    protected AbstractListener createConnection(TcpEndpointConfig ei, SocketFactory factory) throws Exception {
        AsyncListener listener = new AsyncListener(ei, factory, selector);
        listener.start();
        return listener;
    }

    protected AbstractConnector createAcceptor(NamedServiceConfig ei, SocketFactory factory) throws Exception {
        NonBlockingConnector connector = new NonBlockingConnector(ei, factory, selector);
        connector.start();
        return connector;
    }

    public void closeAll() {
        super.closeAll();
        selectorThread.cancel();
        try {
            // The loop wakes at least every 100 ms, so a one-second pause normally lets it notice
            // the stop flag and close the selector before closeAll returns.
            Thread.sleep(1000);
        } catch (Exception ignored) {}
    }

    private class SelectorThread implements Task {
        volatile boolean stopped;

        SelectorThread() throws IOException {
            stopped = false;
            selector = Selector.open();
        }

        public boolean shouldRun() {
            return !stopped;
        }

        public boolean isLongRunning() {
            return true;
        }

        public String getPoolName() {
            return "NetworkConnectionPOOL";
        }

        public String getDescription() {
            return "Async selector";
        }

        public void cancel() {
            stopped = true;
        }

        public void run() {
            if(log.isDebugEnabled()) {
                log.debug(I18NTools.getString("com.evvodex", "LOG.4"));
            }
            while (!stopped) {
                try {
                    // The 100 ms timeout bounds how long a cancel waits to be noticed even when no
                    // channel is ready.
                    int nKeys = selector.select(100);
                    // Keys selected in this last round are dropped unprocessed; the selector is
                    // closed here and the task ends.
                    if (stopped) {
                        try {
                            selector.close();
                        } catch (IOException e) {
                            // ignore
                        }
                        return;
                    }

                    if (nKeys <= 0)
                        continue;

                    Iterator it = selector.selectedKeys().iterator();
                    while (it.hasNext()) {
                        SelectionKey key = (SelectionKey) it.next();
                        Runnable connector = (Runnable) key.attachment();
                        if (connector != null) {
                            // The attachment runs on the selector thread itself, so a slow handler
                            // delays every other ready key.
                            connector.run();
                        }
                        // Keys stay in the selected set until removed, so without this the next
                        // round would run the same attachment again.
                        it.remove();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            try {
                selector.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
