/*
 * Funnels acknowledgements, synchronous packets and timer ticks into one abstract handle method
 * that subclasses implement for their connection.
 */
package com.evvodex.net;

import connection.Connection2;
import protocol.KeepAliveRequest;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;
import dispatch.AckMessage;
import dispatch.Acknowledgement;
import dispatch.ConnectionEventListener;
import dispatch.PacketHandler;

import com.evvodex.Kernel;

import javax.jms.JMSException;

public abstract class NetworkHandler implements ConnectionEventListener, PacketHandler, TimerListener {
    protected Connection2 context;
    protected AbstractNetworkSubsystem subsystem;
    protected boolean initialized = false;
    /**
     * Created once in the static initializer and shared by every handler, so each timer tick
     * passes this same instance to handle.
     */
    protected static KeepAliveRequest sharedMessage;

    static {
        sharedMessage = new KeepAliveRequest();
    }

    public NetworkHandler(Connection2 networkConnection2) {
        context = networkConnection2;
        // The network service is looked up once per handler, at construction.
        subsystem = (AbstractNetworkSubsystem) Kernel.getInstance().getService("kernel$network");
    }

    public void sendResponse(AckMessage ack) {
        handle(ack);
    }
    
    public void sendSyncPacket(Acknowledgement ack) throws JMSException {
        handle(ack);
    }
    
    /**
     * do handle the message or send keep-alive signal
     * @param message
     */
    public abstract void handle(Object message);

    public void onTimer(TimerEvent msg) {
        handle(sharedMessage);
    }

}
