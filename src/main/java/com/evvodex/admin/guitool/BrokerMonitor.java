/*
 * Keeps a broker-monitoring GUI in step with brokers reached over a JMS queue connection. connect
 * opens two sessions, sends a brokers_request that names a temporary reply queue, and only then
 * starts delivery. Replies and later updates arrive in onMessage, which hands each message to the
 * Swing event thread. A brokers_response adds or removes broker nodes, and for each new broker
 * registerBroker builds tree items and table models from that broker's entity tree. mgr_update
 * messages then edit that entity tree in place. The state is shared through one instance, holding
 * the connection and session fields and the brokers map keyed by name, and disconnect tears it
 * down and informs connection listeners.
 */
package com.evvodex.admin.guitool;

import I18N.I18NTools;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.jms.DeliveryMode;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.swing.SwingUtilities;

import request.CommandRequest;
import app.kernel.Attribute2;
import app.kernel.ChangeEvent;
import app.kernel.Entity;
import app.kernel.Lease;
import app.kernel.LeaseClient;

public class BrokerMonitor implements MessageListener
{
    /**
     * Private, so the only instance is the one handed out by getInstance.
     */
    private BrokerMonitor()
    {
    }

    public static BrokerMonitor getInstance()
    {
        // Created on the first call; every later call returns the same object, so all callers
        // share one connection state and one brokers map.
        if (instance == null)
            instance = new BrokerMonitor();

        return instance;
    }

    /**
     * Remove a broker from the display if it was in the list.
     *
     *
     * @param brokerName - broker's name
     */

    private void removeBroker(String brokerName)
    {
        // Removing from the map first also returns the node to detach. An unknown name gives null,
        // and then nothing else happens.
        BrokerNode node = (BrokerNode) brokers.remove(brokerName);

        if (node != null)
        {
            MainFrame.getInstance().removeBroker(node);
            node.display();
        }
    }

    /**
     * Remove all brokers from the display.
     *
     */

    private void removeAllBrokers()
    {
        // Detaches each node from MainFrame before the map is emptied. Clearing only after the
        // loop keeps the table unchanged while it is being enumerated.
        Enumeration e = brokers.elements();

        while (e.hasMoreElements())
        {
            BrokerNode node = (BrokerNode) e.nextElement();
            MainFrame.getInstance().removeBroker(node);
            node.display();
        }
        brokers.clear();
    }

    /**
     * Find the entity node in the tree that match given path's remaining elements.
     *
     *
     * @param node - the parent node that contains the remaining elements
     * @param paths - the elements of path that indicate the destination node
     * @param pathIndex - the index of paths that point to current node's name
     */

    private Entity findNode(Entity node, String[] paths, int pathIndex)
    {
        if (node == null)
            return null;

        // Matches one path element per level, starting with the node itself, so paths[0] must be
        // the root's own name. Example: paths {"root","queue_entity","q1"} from a root named root
        // matches root, recurses into child queue_entity at index 1, then into q1 at the last
        // index, and returns it. A name mismatch returns null, and a null child returns null at
        // the check above. An empty paths array throws at paths[pathIndex].
        if (node.getName().equals(paths[pathIndex]))
        {
            if(pathIndex == paths.length - 1)
                return node;
            else
                return findNode(node.getChild(paths[pathIndex + 1]), paths, pathIndex+1);
        }
        else
            return null;
    }

    /**
     * Applies a batch of ChangeEvents from one broker to that broker's cached entity tree. The
     * broker_name property selects the BrokerNode, and a broker not in the map is ignored. Each
     * event's paths locate the target entity through findNode from the root, and an event whose
     * path does not resolve is skipped silently. Any exception, such as a payload that is not a
     * ChangeEvent array, is printed and ends processing of the events after it.
     */
    private void handleManagerUpdate(ObjectMessage mgrMsg)
    {
        try
        {
            String brokerName = mgrMsg.getStringProperty("broker_name");

            BrokerNode node = (BrokerNode) brokers.get(brokerName);

            if (node != null)
            {
                Entity root = node.getBrokerInfo();

                ChangeEvent ev [] = (ChangeEvent []) mgrMsg.getObject();

                for (int i=0;i<ev.length;i++)
                {
                    Entity subNode = findNode(root, ev[i].getPaths(), 0);

                    if (subNode != null)
                    {
                        // Event types other than the three handled below are ignored.
                        switch (ev[i].getType())
                        {
                            case ChangeEvent.ENTITY_ADD: // entity added

                                // An add for a child that already exists is ignored, so a repeated
                                // event creates no duplicate. The new entity gets the event name
                                // as both its name and its display name.
                                if (subNode.getChild(ev[i].getName()) == null)
                                    subNode.addChild(new Entity(ev[i].getName(), ev[i].getName()));
                                break;
                            case ChangeEvent.ENTITY_REMOVE: // entity removed

                                subNode.removeChild(ev[i].getName());
                                break;
                            case ChangeEvent.PROPERTY_CHANGE: // property changed

                                // A change to a property the entity does not have yet creates that
                                // property first, so the value is not dropped.
                                Attribute2 p = subNode.getProperty(ev[i].getName());
                                if (p == null)
                                {
                                    p = new Attribute2(ev[i].getName());
                                    subNode.addProperty(ev[i].getName(), p);
                                }
                                p.setValue(ev[i].getValue());
                                break;
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the JMS provider's delivery thread for messages arriving on tempQueue. The work is
     * posted to the Swing event thread, so changes made from here to the tree, the tables and the
     * brokers map happen on that one thread, in arrival order.
     */
    public void onMessage(Message msg)
    {
        SwingUtilities.invokeLater(new BrokerResponseTask(msg));
    }

    /**
     * Carries one received message to the event thread and dispatches on its mgrmsgtype property.
     */
    private class BrokerResponseTask implements Runnable
    {
        Message message;

        BrokerResponseTask(Message m)
        {
            message = m;
        }

        public void run()
        {
            try
            {
                // A message without mgrmsgtype gives null here, and the equals call then throws
                // into the catch below, which shows the error dialog. Types other than the two
                // handled are ignored.
                String messageType = message.getStringProperty("mgrmsgtype");

                if (messageType.equals("mgr_update"))
                {
                    handleManagerUpdate((ObjectMessage) message);
                }
                else if (messageType.equals("brokers_response"))
                {
                    String text = ((TextMessage) message).getText();

                    // The text holds an indicator word followed by broker names, separated by
                    // spaces. Example: "broker_reachable b1 b2" adds b1 and b2, and
                    // "broker_unreachable b1" removes b1. An empty text makes nextToken throw, and
                    // an unknown indicator does nothing.
                    StringTokenizer tokenizer = new StringTokenizer(text, " ");

                    String indicator = tokenizer.nextToken();

                    String brokerName;

                    if (indicator.equals("broker_reachable"))
                    {
                        while (tokenizer.hasMoreTokens())
                        {
                            brokerName = tokenizer.nextToken();

                            // Each broker is addressed through a queue named ilinkmgrq@ plus the
                            // broker name, created in brokerSession rather than in session.
                            Queue targetQueue = brokerSession.createQueue("ilinkmgrq" + "@" + brokerName);

                            QueueSender queueSender = brokerSession.createSender(targetQueue);

                            queueSender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

                            // Every LeaseClient gets the same brokerReceiver, the single receiver
                            // created in createSessions.
                            LeaseClient client = new LeaseClient(brokerName, targetQueue, queueSender, brokerReceiver);

                            // Updates go to tempQueue, which onMessage reads; brokerReceiver then
                            // gets only the configuration reply.
                            Lease lease = new Lease(tempQueue, true);
                            client.setLease(lease);

                            // registerBroker must run before addBroker and put because it fills
                            // the node's subtree. If it throws, for example on a missing section,
                            // the catch shows an error, this broker is neither shown nor stored,
                            // and names after it in the same message are not processed.
                            BrokerNode brokerNode = new BrokerNode(client);

                            // register this broker node to MainFrame
                            registerBroker(brokerNode);

                            MainFrame.getInstance().addBroker(brokerNode);

                            // Keyed by name so that a later mgr_update's broker_name finds this
                            // node. A repeated name replaces the earlier map entry.
                            brokers.put(brokerName, brokerNode);
                        }
                    }
                    else if (indicator.equals("broker_unreachable"))
                    {
                        while (tokenizer.hasMoreTokens())
                        {
                            brokerName = tokenizer.nextToken();
                            removeBroker(brokerName);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                // Any failure in a task is printed and also shown in a dialog over the main frame.
                e.printStackTrace();
                DialogUtils.showError(MainFrame.instance, I18NTools.getString("com.evvodex", "I18N.1564"), e.toString());
            }
        }
    }

    /**
     * Sets up both sessions and asks for the broker list. session owns tempQueue, whose receiver
     * delivers to onMessage. brokerSession owns a second temporary queue whose receiver has no
     * listener, and it also creates the per-broker senders. connection.start() comes last, so no
     * message is delivered before the listener is in place. Any failure propagates to connect.
     */
    private void createSessions() throws Exception
    {
        // Registered before anything else, so a later connection failure shows a dialog, disables
        // the disconnect menu item, updates the status label and calls disconnect. An exception
        // without a message shows a fixed localized text instead.
        connection.setExceptionListener(new ExceptionListener()
        {
            public void onException(JMSException jmse)
            {
                if (jmse.getMessage() == null)
                    DialogUtils.showError(MainFrame.instance, I18NTools.getString("com.evvodex", "I18N.15") , I18NTools.getString("com.evvodex", "I18N.151"));
                else
                    DialogUtils.showError(MainFrame.instance, I18NTools.getString("com.evvodex", "I18N.15"), jmse.getMessage());

                MainFrame.getInstance().disconnectItem.setEnabled(false);
                MainFrame.getInstance().statusLabel.setText(I18NTools.getString("com.evvodex", "I18N.152"));
                disconnect();
            }
        });

        session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

        tempQueue = session.createTemporaryQueue();

        // This receiver gets both the brokers_response and all later mgr_update messages, because
        // every Lease also names tempQueue.
        receiver = session.createReceiver(tempQueue);
        receiver.setMessageListener(this);

        brokerSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);

        brokerTempQueue = brokerSession.createTemporaryQueue();

        // No listener is set on this receiver; it is passed to each LeaseClient instead.
        brokerReceiver = brokerSession.createReceiver(brokerTempQueue);

        QueueSender sender = session.createSender(session.createQueue("ilinkmgrq"));

        sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        ObjectMessage msg = session.createObjectMessage();

        msg.setStringProperty("mgrmsgtype", "brokers_request");

        // The temporary queue is sent as the reply destination. The cast requires the provider's
        // queue object to be Serializable, otherwise a ClassCastException reaches connect.
        msg.setObject((Serializable) tempQueue);

        sender.send(msg);

        // The sender is used for this one request only and is closed right after it.
        sender.close();

        connection.start();
    }

    /**
     * Takes conn as the current connection. For a non-null conn, a setup failure shows an error,
     * closes conn, clears the field and returns before connected is set or listeners are told, so
     * a failed attempt leaves the monitor marked disconnected. On success, and also when conn is
     * null, connected becomes true and each listener gets a ConnectionEvent carrying conn.
     */
    public void connect(QueueConnection conn)
    {
        connection = conn;

        if (conn != null)
        {
            try
            {
                createSessions();
            }
            catch (Exception e)
            {
                DialogUtils.showError(MainFrame.instance, I18NTools.getString("com.evvodex", "I18N.153"), e.getMessage());
                // Close errors are ignored, since the setup error has already been reported.
                try
                {
                    conn.close();
                }
                catch (Exception ce)
                {
                }
                connection = null;
                disconnect();
                return;
            }
        }

        connected = true;
        notifyListeners(new event.ConnectionEvent(this, conn));
    }

    public QueueConnection getConnection()
    {
        return connection;
    }

    /**
     * Only the first call after a connect does any work. The flag is cleared before teardown, so a
     * re-entrant call, such as one from the exception listener, returns at once. Each step has its
     * own try, so a failure in one step does not skip the rest, and once past the guard the
     * listeners are told with a null connection at the end.
     */
    public void disconnect()
    {
        if (!connected)
            return;

        connected = false;

        try
        {
            // Detaching the exception listener first means it no longer reacts to errors on this
            // connection while it is shut down.
            connection.setExceptionListener(null);
        }
        catch (Exception e)
        {
        }

        try
        {
            removeAllBrokers();
        }
        catch (Exception e)
        {
        }

        try
        {
            // Closing a JMS connection also closes its sessions, senders and receivers. The
            // session and queue fields keep their old references until the next connect replaces
            // them.
            connection.close();
        }
        catch (Exception e)
        {
        }

        connection = null;

        notifyListeners(new event.ConnectionEvent(this, null));
    }

    public boolean isConnected()
    {
        return connected;
    }

    public void addListener(event.ConnectionListener e)
    {
        listeners.addElement(e);
    }

    public void removeListener(event.ConnectionListener e)
    {
        listeners.removeElement(e);
    }

    /**
     * Listeners are called in registration order on the caller's thread, which is the event thread
     * when disconnect comes from a task and the provider's thread when it comes from the exception
     * listener.
     */
    private void notifyListeners(event.ConnectionEvent e)
    {
        for (int i=0;i<listeners.size();i++)
        {
            ((event.ConnectionListener) listeners.elementAt(i)).connectionChanged(e);
        }
    }

    /**
     * Sends one CommandRequest with code 62 to the named broker's ilinkmgrq@ queue, through a
     * sender that is created and closed within this call. It needs brokerSession from a successful
     * connect, because that field is null before one. No reply is read here.
     */
    void sendStopRequest(String brokerName) throws JMSException
    {
        QueueSender sender = brokerSession.createSender(brokerSession.createQueue("ilinkmgrq@" + brokerName));

        sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        CommandRequest req = new CommandRequest((byte) 62);

        ObjectMessage msg = brokerSession.createObjectMessage();
        msg.setObject(req);
        sender.send(msg);

        sender.close();
    }

    /**
     * Same as sendStopRequest except that the CommandRequest code is 61.
     */
    void sendStartRequest(String brokerName) throws JMSException
    {
        QueueSender sender = brokerSession.createSender(brokerSession.createQueue("ilinkmgrq@" + brokerName));

        sender.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        CommandRequest req = new CommandRequest((byte) 61);

        ObjectMessage msg = brokerSession.createObjectMessage();
        msg.setObject(req);
        sender.send(msg);

        sender.close();
    }

    /**
     * Builds the navigation subtree and the tables for one broker from the entity tree held by its
     * BrokerNode. Sections are read in a fixed order: server environment, thread pool, network,
     * queue, topic, optional routing, then service with daemons and client sessions, where each
     * session holds destinations. Each table pairs a PropertyInfo column list, whose column 0
     * shows the row name, with a rows-by-columns NodeBinding grid. Its model is registered on the
     * section's entity so later mgr_update edits reach it. Every section except routing must
     * exist, as must most properties read, or a NullPointerException leaves this method.
     */
    private void registerBroker(BrokerNode rootNode)
    {
        Entity server_info = rootNode.getBrokerInfo();

        Entity server_enviroment_entity = server_info.getChild("server_enviroment_entity");

        // Each section becomes a NodeItem under the broker node. MainFrame's card or table for it
        // is keyed by that item's path.
        NodeItem server_enviroment_node = new NodeItem(rootNode, server_enviroment_entity.getDisplayName(), null);

        rootNode.addChild(server_enviroment_node);

        Attribute2 attr;
        String host;
        String os;
        String jvm;
        String server_name;
        String start_time;

        attr = server_enviroment_entity.getProperty("host");
        // Each value is cast to String, so these five environment properties must hold strings.
        host = (String)attr.getValue();
        attr = server_enviroment_entity.getProperty("os");
        os = (String)attr.getValue();
        attr = server_enviroment_entity.getProperty("jvm");
        jvm = (String)attr.getValue();
        attr = server_enviroment_entity.getProperty("server_name");
        server_name = (String)attr.getValue();
        attr = server_enviroment_entity.getProperty("start_time");
        start_time = (String)attr.getValue();

        AboutPanel aboutPanel = new AboutPanel(host, os, jvm, server_name, start_time);

        MainFrame.getInstance().addCard(aboutPanel, server_enviroment_node.getPath());

        Entity thread_pool_entity = server_info.getChild("thread_pool_entity");

        NodeItem thread_pool_node = new NodeItem(rootNode, thread_pool_entity.getDisplayName(), null);

        rootNode.addChild(thread_pool_node);

        // Five columns. The third constructor argument is the column index and matches the
        // position in props.
        PropertyInfo props[] = new PropertyInfo[5];

        props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.154"),
                I18NTools.getString("com.evvodex","I18N.154") ,0);

        props[1]= new PropertyInfo( "min",
                I18NTools.getString("com.evvodex","I18N.155"),1);

        props[2]= new PropertyInfo("max",
                I18NTools.getString("com.evvodex","I18N.156"),2);

        props[3]= new PropertyInfo("idling",
                I18NTools.getString("com.evvodex","I18N.157"),3);

        props[4]= new PropertyInfo("running",
                I18NTools.getString("com.evvodex","I18N.158"),4);

        String[] threadNames = thread_pool_entity.getChildNames();

        // Rows follow the getChildNames order, and each CountedName records its row index i, so
        // data[i][c] binds row i to column c. Example: three pools give a 3 by 5 grid.
        CountedName items[] = new CountedName[threadNames.length];

        NodeBinding data[][] = new NodeBinding[items.length][props.length];

        for (int i=0;i<threadNames.length;i++)
        {
            Entity threadEntity = thread_pool_entity.getChild(threadNames[i]);

            items[i]= new CountedName(threadEntity.getName(), i);

            data[i][0] = new NodeBinding(items[i], props[0], threadEntity.getName());

            Attribute2 property = threadEntity.getProperty("min");
            // The casts fix the expected types: min, max, idling and running must be Integer
            // values.
            data[i][1] = new NodeBinding(items[i], props[1], (Integer) property.getValue());
            property = threadEntity.getProperty("max");
            data[i][2] = new NodeBinding(items[i], props[2], (Integer) property.getValue());
            property = threadEntity.getProperty("idling");
            data[i][3] = new NodeBinding(items[i], props[3], (Integer) property.getValue());
            property = threadEntity.getProperty("running");
            data[i][4] = new NodeBinding(items[i], props[4], (Integer) property.getValue());
        }

        NodeTableModel model = new NodeTableModel(items, props, data);

        // Registering the model lets later entity changes reach the table; updateTree(true, ...)
        // is then called with the section entity.
        thread_pool_entity.addEntityListener(model);

        model.updateTree(true, thread_pool_entity);

        MainFrame.getInstance().addTable(model, thread_pool_node.getPath());

        Entity network_entity = server_info.getChild("network_entity");

        NodeItem network_node = new NodeItem(rootNode, network_entity.getDisplayName(), null);

        rootNode.addChild(network_node);

        props = new PropertyInfo[6];

        props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.159"),
                I18NTools.getString("com.evvodex","I18N.159") ,0);

        props[1]= new PropertyInfo( "input_throughput_rate",
                I18NTools.getString("com.evvodex","I18N.1591") + "(kb/s)",1);

        props[2]= new PropertyInfo("output_throughput_rate",
                I18NTools.getString("com.evvodex","I18N.1592") + "(kb/s)",2);

        props[3]= new PropertyInfo("input_throughput",
                I18NTools.getString("com.evvodex","I18N.1593") + "(kb)",3);

        props[4]= new PropertyInfo("output_throughput",
                I18NTools.getString("com.evvodex","I18N.1594") + "(kb)",4);

        props[5]= new PropertyInfo("connect_time",
                I18NTools.getString("com.evvodex","I18N.1595") ,5);

        String[] _network_names = network_entity.getChildNames();

        CountedName _network_items[] = new CountedName[_network_names.length];

        NodeBinding _network_data[][] = new NodeBinding[_network_items.length][props.length];

        for (int i=0;i<_network_names.length;i++)
        {
            Entity networkEntity = network_entity.getChild(_network_names[i]);

            _network_items[i]= new CountedName(networkEntity.getName(), i);

            _network_data[i][0] = new NodeBinding(_network_items[i], props[0], networkEntity.getName());

            Attribute2 property = networkEntity.getProperty("input_throughput_rate");
            // Unlike the thread pool, every network value, rates and totals included, is read as a
            // String.
            _network_data[i][1] = new NodeBinding(_network_items[i], props[1], (String) property.getValue());
            property = networkEntity.getProperty("output_throughput_rate");
            _network_data[i][2] = new NodeBinding(_network_items[i], props[2], (String) property.getValue());
            property = networkEntity.getProperty("input_throughput");
            _network_data[i][3] = new NodeBinding(_network_items[i], props[3], (String) property.getValue());
            property = networkEntity.getProperty("output_throughput");
            _network_data[i][4] = new NodeBinding(_network_items[i], props[4], (String) property.getValue());
            property = networkEntity.getProperty("connect_time");
            _network_data[i][5] = new NodeBinding(_network_items[i], props[5], (String) property.getValue());
        }

        model = new NodeTableModel(_network_items, props, _network_data);

        network_entity.addEntityListener(model);

        model.updateTree(true, network_entity);

        MainFrame.getInstance().addTable(model, network_node.getPath());

        Entity queue_entity = server_info.getChild("queue_entity");

        NodeItem queue_node = new NodeItem(rootNode, queue_entity.getDisplayName(), null);

        rootNode.addChild(queue_node);

        props = new PropertyInfo[6];

        props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1596"),
                I18NTools.getString("com.evvodex","I18N.1596") ,0);

        props[1]= new PropertyInfo("cache_size",
                I18NTools.getString("com.evvodex","I18N.1597") , 1);

        props[2]= new PropertyInfo("max_message_count",
                I18NTools.getString("com.evvodex","I18N.1598") ,2);

        props[3]= new PropertyInfo("queue_mode",
                I18NTools.getString("com.evvodex","I18N.1599") , 3);

        props[4]= new PropertyInfo("current_message_count",
                I18NTools.getString("com.evvodex","I18N.1581") , 4);

        props[5]= new PropertyInfo("total_message_count",
                I18NTools.getString("com.evvodex","I18N.1582") , 5);

        String[] _queue_names = queue_entity.getChildNames();

        CountedName _queue_items[] = new CountedName[_queue_names.length];

        NodeBinding _queue_data[][] = new NodeBinding[_queue_items.length][props.length];

        for (int i=0;i<_queue_names.length;i++)
        {
            Entity queueEntity = queue_entity.getChild(_queue_names[i]);

            _queue_items[i]= new CountedName(queueEntity.getName(), i);

            _queue_data[i][0] = new NodeBinding(_queue_items[i], props[0], queueEntity.getName());

            Attribute2 property = queueEntity.getProperty("cache_size");
            // The counts are read as Integer, queue_mode as a String and total_message_count as a
            // Long.
            _queue_data[i][1] = new NodeBinding(_queue_items[i], props[1], (Integer) property.getValue());
            property = queueEntity.getProperty("max_message_count");
            _queue_data[i][2] = new NodeBinding(_queue_items[i], props[2], (Integer) property.getValue());
            property = queueEntity.getProperty("queue_mode");
            _queue_data[i][3] = new NodeBinding(_queue_items[i], props[3], (String) property.getValue());
            property = queueEntity.getProperty("current_message_count");
            _queue_data[i][4] = new NodeBinding(_queue_items[i], props[4], (Integer) property.getValue());
            property = queueEntity.getProperty("total_message_count");
            _queue_data[i][5] = new NodeBinding(_queue_items[i], props[5], (Long) property.getValue());
        }

        model = new NodeTableModel(_queue_items, props, _queue_data);

        queue_entity.addEntityListener(model);

        model.updateTree(true, queue_entity);

        MainFrame.getInstance().addTable(model, queue_node.getPath());

        Entity topic_entity = server_info.getChild("topic_entity");

        NodeItem topic_node = new NodeItem(rootNode, topic_entity.getDisplayName(), null);

        rootNode.addChild(topic_node);

        // Topics get a single-column table that holds only the name.
        props = new PropertyInfo[1];

        props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1583"), I18NTools.getString("com.evvodex","I18N.1583"), 0);

        String[] _topic_names = topic_entity.getChildNames();

        CountedName _topic_items[] = new CountedName[_topic_names.length];

        NodeBinding _topic_data[][] = new NodeBinding[_topic_items.length][props.length];

        for (int i=0;i<_topic_names.length;i++)
        {
            Entity topicEntity = topic_entity.getChild(_topic_names[i]);

            _topic_items[i]= new CountedName(topicEntity.getName(), i);

            _topic_data[i][0] = new NodeBinding(_topic_items[i], props[0], topicEntity.getName());
        }

        model = new NodeTableModel(_topic_items, props, _topic_data);

        topic_entity.addEntityListener(model);

        model.updateTree(true, topic_entity);

        MainFrame.getInstance().addTable(model, topic_node.getPath());

        Entity routing_entity = server_info.getChild("routing_entity");

        // Routing is the only top-level section that may be missing. Without it, no routing item
        // or table is created.
        if (routing_entity != null)
        {
            NodeItem routing_node = new NodeItem(rootNode, routing_entity.getDisplayName(), null);

            rootNode.addChild(routing_node);

            props = new PropertyInfo[6];

            props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1584"),
                    I18NTools.getString("com.evvodex","I18N.1584") ,0);

            props[1]= new PropertyInfo("",
                    I18NTools.getString("com.evvodex","I18N.1585") ,1);

            props[2]= new PropertyInfo("port",
                    I18NTools.getString("com.evvodex","I18N.1586") , 2);

            props[3]= new PropertyInfo("password",
                    I18NTools.getString("com.evvodex","I18N.1587"), 3);

            props[4]= new PropertyInfo("receive_buffer_size",
                    I18NTools.getString("com.evvodex","I18N.1588") + "(byte)" , 4);

            props[5]= new PropertyInfo("send_buffer_size",
                    I18NTools.getString("com.evvodex","I18N.1589") + "(byte)", 5);

            String[] _routing_names = routing_entity.getChildNames();

            CountedName _routing_items[];
            NodeBinding _routing_data[][];

            // With no routes, the model gets null items and data rather than empty arrays.
            if (_routing_names == null || _routing_names.length==0)
            {
                _routing_items = null;
                _routing_data = null;
            }
            else
            {
                _routing_items = new CountedName[_routing_names.length];
                _routing_data = new NodeBinding[_routing_items.length][props.length];

                for (int i=0;i<_routing_names.length;i++)
                {
                    Entity routingEntity = routing_entity.getChild(_routing_names[i]);

                    _routing_items[i]= new CountedName(routingEntity.getName(), i);

                    _routing_data[i][0] = new NodeBinding(_routing_items[i], props[0], routingEntity.getName());

                    Attribute2 property = routingEntity.getProperty("binding_address");

                    // An entry without binding_address shows its host property in the same column.
                    if (property == null)
                        property = routingEntity.getProperty("host"); // fall back to the "host" property

                    _routing_data[i][1] = new NodeBinding(_routing_items[i], props[1], (String) property.getValue());
                    property = routingEntity.getProperty("port");
                    _routing_data[i][2] = new NodeBinding(_routing_items[i], props[2], (Integer) property.getValue());
                    property = routingEntity.getProperty("password");
                    _routing_data[i][3] = new NodeBinding(_routing_items[i], props[3], (String) property.getValue());
                    property = routingEntity.getProperty("receive_buffer_size");
                    _routing_data[i][4] = new NodeBinding(_routing_items[i], props[4], (Integer) property.getValue());
                    property = routingEntity.getProperty("send_buffer_size");
                    _routing_data[i][5] = new NodeBinding(_routing_items[i], props[5], (Integer) property.getValue());
                }
            }

            model = new NodeTableModel(_routing_items, props, _routing_data);

            routing_entity.addEntityListener(model);

            model.updateTree(true, routing_entity);

            MainFrame.getInstance().addTable(model, routing_node.getPath());
        }

        Entity service_entity = server_info.getChild("service_entity");

        TreeItem service_node = new NodeItem(rootNode, service_entity.getDisplayName(), null);

        rootNode.addChild(service_node);

        // Service holds no table of its own; it only groups the daemon and client items created
        // beneath service_node.
        Entity demon_entity = service_entity.getChild("demon_entity");

        TreeItem demon_node = new NodeItem(service_node, demon_entity.getDisplayName(), null);

        service_node.addChild(demon_node);

        props = new PropertyInfo[5];

        props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1584"), I18NTools.getString("com.evvodex","I18N.1584") ,0);

        props[1]= new PropertyInfo("binding_address",
                I18NTools.getString("com.evvodex","I18N.1571") ,1);

        props[2]= new PropertyInfo("port",
                I18NTools.getString("com.evvodex","I18N.1586") ,2);

        props[3]= new PropertyInfo("receive_buffer_size",
                I18NTools.getString("com.evvodex","I18N.1588") + "(byte)" , 3);

        props[4]= new PropertyInfo("send_buffer_size",
                I18NTools.getString("com.evvodex","I18N.1589") + "(byte)", 4);

        String[] _service_names = demon_entity.getChildNames();

        CountedName _service_items[] = new CountedName[_service_names.length];

        NodeBinding _service_data[][] = new NodeBinding[_service_items.length][props.length];

        for (int i=0;i<_service_names.length;i++)
        {
            Entity serviceEntity = demon_entity.getChild(_service_names[i]);

            _service_items[i]= new CountedName(serviceEntity.getName(), i);

            _service_data[i][0] = new NodeBinding(_service_items[i], props[0], serviceEntity.getName());

            Attribute2 property = serviceEntity.getProperty("binding_address");
            _service_data[i][1] = new NodeBinding(_service_items[i], props[1], (String) property.getValue());
            property = serviceEntity.getProperty("port");
            _service_data[i][2] = new NodeBinding(_service_items[i], props[2], (Integer) property.getValue());
            property = serviceEntity.getProperty("receive_buffer_size");
            _service_data[i][3] = new NodeBinding(_service_items[i], props[3], (Integer) property.getValue());
            property = serviceEntity.getProperty("send_buffer_size");
            _service_data[i][4] = new NodeBinding(_service_items[i], props[4], (Integer) property.getValue());
        }

        model = new NodeTableModel(_service_items, props, _service_data);

        demon_entity.addEntityListener(model);

        model.updateTree(true, demon_entity);

        MainFrame.getInstance().addTable(model, demon_node.getPath());

        Entity client_entity = service_entity.getChild("client_entity");

        TreeItem client_node = new NodeItem(service_node, client_entity.getDisplayName(), null);

        service_node.addChild(client_node);

        props = new PropertyInfo[4];

        props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1572"), I18NTools.getString("com.evvodex","I18N.1572") ,0);

        props[1]= new PropertyInfo("started",
                I18NTools.getString("com.evvodex","I18N.1573") , 1);

        props[2]= new PropertyInfo("user",
                I18NTools.getString("com.evvodex","I18N.1574") ,2);

        props[3]= new PropertyInfo("login_time",
                I18NTools.getString("com.evvodex","I18N.1575") ,3);

        _service_names = client_entity.getChildNames();

        // A null or empty child list counts as zero sessions. The items and data then stay null,
        // and the loop below builds no session items. The name array reuses the daemon variable.
        int session_count = _service_names == null ? 0 : _service_names.length;

        if (session_count > 0)
        {
            _service_items = new CountedName[_service_names.length];

            _service_data = new NodeBinding[_service_items.length][props.length];

            for (int i=0;i<session_count;i++)
            {
                Entity sessionEntity = client_entity.getChild(_service_names[i]);

                _service_items[i]= new CountedName(sessionEntity.getName(), i);

                _service_data[i][0] = new NodeBinding(_service_items[i], props[0], sessionEntity.getName());

                Attribute2 property = sessionEntity.getProperty("started");
                _service_data[i][1] = new NodeBinding(_service_items[i], props[1], (Boolean) property.getValue());
                property = sessionEntity.getProperty("user");
                _service_data[i][2] = new NodeBinding(_service_items[i], props[2], (String) property.getValue());
                property = sessionEntity.getProperty("login_time");
                _service_data[i][3] = new NodeBinding(_service_items[i], props[3], (String) property.getValue());
            }
        }
        else
        {
            _service_items = null;
            _service_data = null;
        }

        // client_node is set as the entity's add listener and the SessionTableModel as its entity
        // listener.
        client_entity.setAddListener(client_node);

        SessionTableModel model2 = new SessionTableModel(client_entity.getName(), _service_items, props, _service_data);

        client_entity.addEntityListener(model2);

        MainFrame.getInstance().addTable(model2, client_node.getPath());

        // Second pass over the same names. It builds one tree item per session with its own
        // destination table, and inside it one item and consumer table per destination.
        for (int i=0;i<session_count;i++)
        {
            Entity sessionEntity = client_entity.getChild(_service_names[i]);

            NodeItem session_node = new NodeItem(client_node, sessionEntity.getDisplayName(), null);

            client_node.addChild(session_node);

            // The column list is rebuilt for every session, so each model gets its own array.
            props = new PropertyInfo[3];

            props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1576"), I18NTools.getString("com.evvodex","I18N.1576") , 0);

            props[1]= new PropertyInfo("transacted",
                    I18NTools.getString("com.evvodex","I18N.1577") , 1);

            props[2]= new PropertyInfo("ack_mode",
                    I18NTools.getString("com.evvodex","I18N.1578") , 2);

            String []_session_names = sessionEntity.getChildNames();

            int destination_count = _session_names == null ? 0: _session_names.length;

            CountedName _session_items[];
            NodeBinding _session_data[][];

            if (destination_count > 0)
            {
                _session_items = new CountedName[_session_names.length];

                _session_data = new NodeBinding[_session_items.length][props.length];

                for (int j=0;j<destination_count;j++)
                {
                    Entity destinationEntity = sessionEntity.getChild(_session_names[j]);

                    _session_items[j]= new CountedName(destinationEntity.getName(), j);

                    _session_data[j][0] = new NodeBinding(_session_items[j], props[0], destinationEntity.getName());

                    Attribute2 property = destinationEntity.getProperty("transacted");
                    _session_data[j][1] = new NodeBinding(_session_items[j], props[1], (Boolean) property.getValue());
                    property = destinationEntity.getProperty("ack_mode");
                    _session_data[j][2] = new NodeBinding(_session_items[j], props[2], (String) property.getValue());
                }
            }
            else
            {
                _session_items = null;
                _session_data = null;
            }

            // The session item is both the entity's add listener and its user data.
            sessionEntity.setAddListener(session_node);
            sessionEntity.setUserData(session_node);

            DestinationTableModel model3 = new DestinationTableModel(sessionEntity.getName(),
                    _session_items, props, _session_data);

            sessionEntity.addEntityListener(model3);

            MainFrame.getInstance().addTable(model3, session_node.getPath());

            for (int j=0;j<destination_count;j++)
            {
                Entity destinationEntity = sessionEntity.getChild(_session_names[j]);

                NodeItem destination_node = new NodeItem(session_node, destinationEntity.getDisplayName(), null);

                session_node.addChild(destination_node);

                props = new PropertyInfo[4];

                props[0]= new PropertyInfo(I18NTools.getString("com.evvodex","I18N.1579"), I18NTools.getString("com.evvodex","I18N.1579") , 0);

                props[1]= new PropertyInfo("destination",
                        I18NTools.getString("com.evvodex","I18N.1561") ,1);

                props[2]= new PropertyInfo("selector",
                        I18NTools.getString("com.evvodex","I18N.1562") ,2);

                props[3]= new PropertyInfo("type",
                        I18NTools.getString("com.evvodex","I18N.1563") ,3);

                String[] _destination_names = destinationEntity.getChildNames();

                int consumer_count = _destination_names == null ? 0: _destination_names.length;

                CountedName _destination_items[];
                NodeBinding _destination_data[][];

                if (consumer_count > 0)
                {
                    _destination_items = new CountedName[_destination_names.length];

                    _destination_data = new NodeBinding[_destination_items.length][props.length];

                    for (int k=0;k<consumer_count;k++)
                    {
                        Entity consumerEntity = destinationEntity.getChild(_destination_names[k]);

                        _destination_items[k]= new CountedName(consumerEntity.getName(), k);

                        _destination_data[k][0] = new NodeBinding(_destination_items[k], props[0], consumerEntity.getName());

                        Attribute2 property = consumerEntity.getProperty("destination");
                        _destination_data[k][1] = new NodeBinding(_destination_items[k], props[1], (String)property.getValue());
                        property = consumerEntity.getProperty("selector");
                        // A consumer without a selector shows an empty string. destination and
                        // type are required.
                        if (property != null)
                            _destination_data[k][2] = new NodeBinding(_destination_items[k], props[2], (String)property.getValue());
                        else
                            _destination_data[k][2] = new NodeBinding(_destination_items[k], props[2], "");
                        property = consumerEntity.getProperty("type");
                        _destination_data[k][3] = new NodeBinding(_destination_items[k], props[3], (String)property.getValue());
                    }
                }
                else
                {
                    _destination_items = null;
                    _destination_data = null;
                }

                destinationEntity.setAddListener(destination_node);
                destinationEntity.setUserData(destination_node);

                // Each destination gets its own FilteredNodeTableModel, registered on the
                // destination entity and shown at the destination item's path.
                FilteredNodeTableModel model4 = new FilteredNodeTableModel(destinationEntity.getName(), _destination_items,
                        props, _destination_data);

                destinationEntity.addEntityListener(model4);

                MainFrame.getInstance().addTable(model4, destination_node.getPath());
            }
        }
    }

    /**
     * Set on the first getInstance call.
     */
    private static BrokerMonitor instance = null;

    /**
     * Current connection. It is null before connect, after a failed connect and after disconnect.
     */
    QueueConnection connection = null;

    /**
     * Session that owns tempQueue and the receiver feeding onMessage.
     */
    QueueSession session = null;

    /**
     * Temporary queue named in the brokers_request and in every broker's Lease, so responses and
     * updates come back through receiver.
     */
    Queue tempQueue = null;

    QueueReceiver receiver = null;

    /**
     * Session for traffic to individual brokers: the per-broker senders and the start and stop
     * requests.
     */
    QueueSession brokerSession = null;

    Queue brokerTempQueue = null;

    /**
     * Listener-less receiver on brokerTempQueue, shared by every LeaseClient.
     */
    QueueReceiver brokerReceiver = null;

    /**
     * ConnectionListeners, notified in the order they were added.
     */
    Vector listeners = new Vector();

    /**
     * Broker name to BrokerNode for the brokers shown. Entries are added when a broker is reported
     * reachable and removed when it is reported unreachable or on disconnect.
     */
    Hashtable brokers = new Hashtable();

    /**
     * Set by a successful connect and cleared first in disconnect, so repeated disconnect calls do
     * nothing.
     */
    boolean connected = false;
}
