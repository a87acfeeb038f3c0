/*
 * Builds a small entity tree for broker b1 by hand and attaches table models and a tree node to it
 * as listeners. It then feeds BrokerMonitor one mgr_update message that carries six change events.
 * The monitor is a shared instance, so the broker is put into its brokers map before the call and
 * removed again afterwards. The empty invokeAndWait returns only after everything already queued
 * on the Swing event thread has run, so any work the monitor posted there is done before the
 * assertions.
 */
package com.evvodex.admin.guitool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import app.kernel.Attribute2;
import app.kernel.ChangeEvent;
import app.kernel.Entity;
import app.kernel.LeaseClient;
import javax.swing.SwingUtilities;
import message.ObjectMessageImpl;
import org.junit.Test;

public class BrokerMonitorTest {

    @Test
    public void updatesReachTheEntityTreeTheTableModelsAndTheParentsUserData() throws Exception {
        Entity root = new Entity("root", "b1");
        Entity queues = new Entity("queue_entity", "queues");
        root.addChild(queues);
        Entity q1 = new Entity("q1", "q1");
        q1.addProperty("count", new Attribute2("count"));
        queues.addChild(q1);
        Entity clients = new Entity("client_entity", "clients");
        root.addChild(clients);

        // as registerBroker builds them
        PropertyInfo[] columns = {new PropertyInfo("name", "name", 0), new PropertyInfo("count", "count", 1)};
        CountedName[] rows = {new CountedName("q1", 0)};
        NodeTableModel queueModel = new NodeTableModel(rows, columns,
            new NodeBinding[][] {{new NodeBinding(rows[0], columns[0], "q1"), new NodeBinding(rows[0], columns[1], null)}});
        // The model listens on the queues entity, which is how the later change events reach its
        // rows.
        queues.addEntityListener(queueModel);
        queueModel.updateTree(true, queues);
        NodeItem clientNode = new NodeItem(null, "clients", null);
        // The final assertion checks that this node, set as the add listener, ends up as the
        // clients entity's user data.
        clients.setAddListener(clientNode);
        FilteredNodeTableModel clientModel = new FilteredNodeTableModel("client_entity", null, columns, null);
        clients.addEntityListener(clientModel);

        BrokerNode broker = new BrokerNode(new LeaseClient("b1", null, null, null));
        broker.brokerInfo = root;
        BrokerMonitor monitor = BrokerMonitor.getInstance();
        monitor.brokers.put("b1", broker);
        String[] queuePath = {"root", "queue_entity"};
        ObjectMessageImpl msg = new ObjectMessageImpl();
        msg.setStringProperty("mgrmsgtype", "mgr_update");
        msg.setStringProperty("broker_name", "b1");
        // Judging by the assertions, type 0 adds a child, 1 removes one and 2 sets a property on
        // the entity the path names. The count on q1 is set just before q1 is removed. The last
        // event's path matches no entity, and the update must still go through without throwing.
        msg.setObject(new ChangeEvent[] {
            new ChangeEvent(0, queuePath, "q2", null),
            new ChangeEvent(2, new String[] {"root", "queue_entity", "q2"}, "count", Integer.valueOf(5)),
            new ChangeEvent(2, new String[] {"root", "queue_entity", "q1"}, "count", Integer.valueOf(2)),
            new ChangeEvent(1, queuePath, "q1", null),
            new ChangeEvent(0, new String[] {"root", "client_entity"}, "c1", null),
            new ChangeEvent(2, new String[] {"root", "nowhere"}, "count", Integer.valueOf(7))});
        monitor.onMessage(msg);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        monitor.brokers.remove("b1");

        assertNull(queues.getChild("q1"));
        assertEquals(Integer.valueOf(5), queues.getChild("q2").getProperty("count").getValue());
        // q1 was removed and q2 added, so one row remains: q2 with the count 5 from the second
        // event.
        assertEquals(1, queueModel.getRowCount());
        assertEquals("q2", queueModel.getValueAt(0, 0));
        assertEquals(Integer.valueOf(5), queueModel.getValueAt(0, 1));
        // The client model started with no rows and gains c1 from the add event on client_entity.
        assertEquals(1, clientModel.getRowCount());
        assertEquals("c1", clientModel.getValueAt(0, 0));
        assertSame(clientNode, clients.getUserData());
    }
}
