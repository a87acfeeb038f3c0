/*
 * Keeps a lease alive and fetches configuration over JMS queues. setLease sends the lease at once
 * and registers with the shared TimerManager, so onTimer resends it every RENEW_INTERVAL_MS.
 * fetchConfiguration sends a command whose reply-to is the receiver's queue, then waits for the
 * reply. Any failure while sending or receiving calls cancelLease, which unregisters the renewal
 * timer.
 */
package app.kernel;

import java.io.Serializable;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import message.ObjectMessageImpl;
import timer.TimerEvent;
import timer.TimerListener;
import timer.TimerManager;

public class LeaseClient
    implements TimerListener {
    String clientId;
    Queue queue;
    Lease lease = null;
    QueueSender sender;
    QueueReceiver receiver;

    public LeaseClient(String clientId, Queue queue, QueueSender sender, QueueReceiver receiver) {
        this.clientId = clientId;
        this.queue = queue;
        this.sender = sender;
        this.receiver = receiver;
    }

    public void setLease(Lease lease) {
        this.lease = lease;
        if (lease != null) {
            this.requestLease();
            TimerManager.getInstance().addListener(Lease.RENEW_INTERVAL_MS, this);
        }
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * The payload is a two-element array: the command string and a one-element String array
     * holding null. receive() has no timeout, so the call waits until a reply arrives. It returns
     * null if anything throws, including a reply that is not an Entity.
     */
    public Entity fetchConfiguration() {
        Entity entity = null;
        try {
            ObjectMessageImpl msg = new ObjectMessageImpl();
            msg.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
            msg.setStringProperty("mgrmsgtype", "command");
            msg.setJMSReplyTo(receiver.getQueue());

            Serializable[] temp = new Serializable[2];
            String command = "get_configuration";
            temp[0] = command;
            temp[1] = new String[] {null};

            msg.setObject(temp);

            sender.send(msg);
            ObjectMessageImpl obj = (ObjectMessageImpl)receiver.receive();
            entity = (Entity)obj.getObject();
        } catch (Exception e) {
            this.cancelLease();
        }
        return entity;
    }

    public void requestLease() {
        try {
            ObjectMessageImpl msg = new ObjectMessageImpl();
            msg.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
            msg.setStringProperty("mgrmsgtype", "lease_request");
            msg.setObject(lease);
            sender.send(msg);
        } catch (Exception e) {
            this.cancelLease();
        }
    }

    public void onTimer(TimerEvent event) {
        this.requestLease();
    }

    /**
     * Only the timer is removed; the lease field stays set.
     */
    public void cancelLease() {
        if (lease != null) {
            TimerManager.getInstance().removeListener(Lease.RENEW_INTERVAL_MS, this);
        }
    }
}
