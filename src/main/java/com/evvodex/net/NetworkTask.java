/*
 * Base for connection tasks that pair a request channel with a connection. Subclasses supply
 * flush, and timer ticks do nothing unless onTimer is overridden.
 */
package com.evvodex.net;

import connection.Connection2;
import connection.Flusher;
import codec.SerializerImpl;
import dispatch.ConnectionBase;
import dispatch.RequestChannel;
import codec.Serializer;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;

import java.io.IOException;

public abstract class NetworkTask extends ConnectionBase implements Flusher, TimerListener {
    protected Connection2 context;
    protected RequestChannel handler;
    /**
     * A single SerializerImpl shared by all tasks.
     */
    public static Serializer defaultCodec = new SerializerImpl();

    public NetworkTask(RequestChannel recvr, Connection2 connection ) {
        handler = recvr;
        context = connection;
    }

    public abstract void flush() throws IOException;

    public void onTimer(TimerEvent evt) {    }
}
