/*
 * Runs a management endpoint on its own queue. Start looks up kernel services, makes sure the
 * request queue exists and, once naming is available, attaches a RequestListener to it. Each
 * message runs on the manager pool: a message with an "mgrmsgtype" property is handled as a lease,
 * command or broker request, and any other message is an AdminRequest served by CommandHandler,
 * which edits Configuration and the matching live subsystem and replies with a status text. Leases
 * in sessions drive change publishing: the first lease starts listening on the RootHolder tree and
 * UpdateBatcher sends batched changes to administrator leases, until the last lease is gone.
 */
package app.kernel;

import I18N.I18NTools;

import app.event.NamedEvent;
import app.event.NamedEventAdapter;
import app.queue.AbstractMessageHandler;
import app.queue.QueueSubsystem;
import app.threadpool.Pool;
import app.threadpool.PoolManager;
import app.threadpool.Task;
import app.topic.TopicManager;
import auth.AuthManager;
import auth.ConnectionContext;
import com.evvodex.Kernel;
import com.evvodex.ServiceException;
import com.evvodex.admin.Configuration;
import com.evvodex.jms.QueueDestination;
import com.evvodex.naming.NamingSubsystem;
import message.ObjectMessageImpl;
import message.TextMessageImpl;
import request.AdminRequest;
import request.CommandRequest;
import request.NameRequest;
import request.PropertiesRequest;
import request.PropertyRequest;
import request.RequestHandler;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import jms.QueueReceiverHandler;
import jms.QueueSenderHandler;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;
import net.zaltato.ConnectionMessageEvent;
import net.zaltato.ConnectionStateAdapter;
import net.zaltato.ConnectionStateListener;
import net.zenbevex.TimerEvent;
import net.zenbevex.TimerListener;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import routing.BaseSubsystem;
import routing.RouteTarget;
import subscription.SubscriptionScheduler;
import service.ServiceEvent;
import service.ServiceListener;

public class SubsystemManager extends ListenerSupport implements TimerListener, EntityListener, NodeVisitor{
    static Logger log;
    /**
     * Interval used to schedule the UpdateBatcher; deactivate unschedules with the same value, so
     * the two must stay equal.
     */
    final static long tickMillis = 500;
    Configuration adminConfig;
    /**
     * Leases keyed by the name of their reply queue. The code synchronizes on this map itself
     * while iterating or changing it, and an empty map is the signal to stop the update cycle.
     */
    Map sessions;
    /**
     * ClientSession per broker reply queue name. ClientSession.close removes its own entry, and it
     * can run from routing and queue listener callbacks, so the map is wrapped as synchronized.
     */
    Map serverRequests = java.util.Collections.synchronizedMap(new HashMap());
    PoolManager threadPool = null;
    /**
     * start fetches both this pool and updatePool by the pool name "MgrPOOL".
     */
    Pool mgrPool = null;
    Pool updatePool = null;
    /**
     * Schedules the UpdateBatcher and this object's own lease expiry check (onTimer).
     */
    SubscriptionScheduler timer = null;
    /**
     * Set only when the naming service becomes available. The alias cases of CommandHandler call
     * it.
     */
    NamingSubsystem naming = null;
    TopicManager topics = null;
    QueueSubsystem queues = null;
    AuthManager security = null;
    /**
     * Queue on which all management requests arrive. start creates it if it is absent and stop
     * deletes it.
     */
    private static final String QUEUE_NAME = "ilinkmgrq";
    /**
     * Filled in asynchronously by the routing service listener in start. ClientSession reads it to
     * get route targets and to register connection listeners.
     */
    BaseSubsystem routing=null;
    /**
     * Receiver handle on QUEUE_NAME. A fresh receive transaction is created from it for every
     * message.
     */
    QueueReceiverHandler sessionFactory = null;
    /**
     * Current receive transaction. It is replaced after each message by RequestListener.run.
     */
    ConsumerTransaction consumer = null;
    /**
     * Non-null exactly while the update cycle is active. childAdded, childRemoved and visit queue
     * changes only when it is set, and deactivate uses it as its guard.
     */
    UpdateBatcher batcher = null;
    RequestListener listener = null;

    static {
        log = org.apache.log4j.Logger.getLogger("mgr.Subsystem");
    }

    public SubsystemManager() {
        // This is a plain HashMap, so every access that iterates or changes it synchronizes on the
        // map.
        sessions = new HashMap();
    }

    /**
     * RequestListener creates one of these for each AdminRequest and passes it to the request's
     * handle method. Each overload switches on the request's type byte, writes or removes keys in
     * Configuration, updates the live subsystem, and replies with a status string when a reply
     * queue was set.
     */
    private class CommandHandler extends RequestHandler {
        /**
         * Reply destination taken from the request's JMSReplyTo. When it is null, the status is
         * computed but not sent.
         */
        QueueDestination replyTo = null;

        void setReplyTo(QueueDestination dest) {
            replyTo = dest;
        }

        /**
         * status starts as "ok" and is overwritten by the first rejection or exception. A break
         * inside a case's try leaves the whole switch, so the status set just before that break is
         * the one sent back.
         */
        public void handle(PropertiesRequest pr) {
            byte type = pr.getType();
            String status = "ok";
            switch (type) {
            /**
             * Add a pair definition as a child of [server#demons]
             */
            case 1: {
                try {
                    Properties props = pr.getProperties();
                    String demonName = props.getProperty("demon");
                    String demonPort = props.getProperty("port");
                    String bindAddress = props.getProperty("host");
                    String transport = props.getProperty("sockettype");
                    String trustList = props.getProperty("allowedhosts");
                    String sSendBuffer = props.getProperty("ssendbuffer");
                    String sRecevBuffer =
                        props.getProperty("sreceivebuffer");
                    String cSendBuffer = props.getProperty("csendbuffer");
                    String cRecevBuffer =
                        props.getProperty("creceivebuffer");
                    //check if the demonName has been defined
                    if (Configuration.exists("server#demons#" + demonName)) {
                        status = "The demon has been defined!";
                        break;
                    }
                    if (demonPort == null) {
                        status = "The demon port should be defined!";
                        break;
                    }
                    //check if the demon port has been defined
                    String[] demons = Configuration.getStringArray("server#demons");
                    int i = 0;
                    int defined = 0;
                    if (demons != null) {
                        for (i = 0; i < demons.length; i++) {
                            if (demonPort.equals(
                                        Configuration.getString(
                                                               "server#demons#"
                                                               + demons[i]
                                                               + "#port", null))) {
                                defined = 1;
                                break;
                            }
                        }
                    }
                    // i still holds the index where the loop stopped, so demons[i] is the demon
                    // that owns the port.
                    if (defined != 0) {
                        status = "Demon " + demons[i]
                            + " has allocated this port!";
                        break;
                    }
                    /**
                     * Add the pair's properties definition
                     */
                    String memberPort =
                        "server#demons#" + demonName + "#port";
                    String memberBindAddress =
                        "server#demons#" + demonName + "#bindaddress";
                    String memberSocketType =
                        "server#demons#" + demonName + "#sockettype";
                    String memberTrustList =
                        "server#demons#" + demonName + "#allowedhosts";
                    String memberSSendBuffer =
                        "server#demons#" + demonName
                        + "#socketbuffer#server#sendbuffer";
                    String memberSRecevBuffer =
                        "server#demons#" + demonName
                        + "#socketbuffer#server#receivebuffer";
                    String memberCSendBuffer =
                        "server#demons#" + demonName
                        + "#socketbuffer#client#sendbuffer";
                    String memberCRecevBuffer =
                        "server#demons#" + demonName
                        + "#socketbuffer#client#receivebuffer";
                    // Port and bind address are always written. The remaining settings are written
                    // only when the request supplied them.
                    Configuration.setValue(memberPort, demonPort);
                    Configuration.setValue(memberBindAddress, bindAddress);
                    if (transport != null) {
                        Configuration.setValue(memberSocketType, transport);
                    }
                    if (trustList != null) {
                        Configuration.setValue(memberTrustList, trustList);
                    }
                    if (sSendBuffer != null) {
                        Configuration.setValue(
                                               memberSSendBuffer,
                                               sSendBuffer);
                    }
                    if (sRecevBuffer != null) {
                        Configuration.setValue(
                                               memberSRecevBuffer,
                                               sRecevBuffer);
                    }
                    if (cSendBuffer != null) {
                        Configuration.setValue(
                                               memberCSendBuffer,
                                               cSendBuffer);
                    }
                    if (cRecevBuffer != null) {
                        Configuration.setValue(
                                               memberCRecevBuffer,
                                               cRecevBuffer);
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            /**
             * Add an alias that maps to a defined demon.
             */
            case 8: {
                try {
                    Properties props = pr.getProperties();
                    // Rejects a duplicate name under jndi#alias before anything is written.
                    String aliase = props.getProperty("aliase");
                    //check if aliase has been defined
                    if (Configuration.exists("jndi#alias#" + aliase)) {
                        status = "The aliase has been defined!";
                        break;
                    } else {
                        String aliaseMember =
                            "jndi#alias#" + aliase + "#ref";
                        // The target demon is looked up in the request properties under the full
                        // configuration key jndi#alias#<alias>#ref, not under a short name.
                        String demonies = props.getProperty(aliaseMember);
                        if (demonies != null) {
                            // An alias may only point at a demon that already exists under
                            // server#demons.
                            if (!Configuration.exists("server#demons#" + demonies)) {
                                status = "The connection factory's maping demon is not defined!";
                                break;
                            } else {
                                // The key is written before naming.loadAlias runs, so the value is
                                // already in Configuration when naming loads the alias.
                                Configuration.setValue(
                                                       aliaseMember,
                                                       demonies);
                                naming.loadAlias(aliase);
                            }
                        } else {
                            status = "Not define the aliase's mapping!";
                            break;
                        }
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }

            case 11: { // add user group
                try {
                    Properties props = pr.getProperties();
                    String group = props.getProperty("group");
                    //check if user group has been defined
                    if (Configuration.exists("auth#groups#" + group)) {
                        status = "The group has been defined!";
                        break;
                    } else {
                        if (group != null) {
                            // The group node is created with a null value. The live group is then
                            // created through security.
                            Configuration.setValue(
                                                   "auth#groups#" + group, null);
                            security.createUserGroup(group);
                        } else {
                            status = "Not define the group's name!";
                            break;
                        }
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 13: { // grant a group access to a queue
                try {
                    Properties props = pr.getProperties();
                    String group = props.getProperty("group");
                    String queue = props.getProperty("queue");
                    String browse = props.getProperty("browse");
                    String send = props.getProperty("send");
                    String receive = props.getProperty("receive");
                    //check if group grant queue has been defined
                    if (Configuration.exists(
                                "auth#groups#" + group
                                + "#accessedqueues#" + queue)) {
                        status = "The queue grant has been defined!";
                        break;
                    } else {
                        if ((group != null) && (queue!=null)) {
                            Configuration.setValue(
                                                   "auth#groups#" + group
                                                   + "#accessedqueues#"
                                                   + queue, null);
                            // browse, send and receive become child keys of the grant only when
                            // supplied. security.grantQueueAccess runs after all keys are in
                            // place.
                            if(browse!=null){
                                Configuration.setValue(
                                                       "auth#groups#" + group
                                                       + "#accessedqueues#"
                                                       + queue + "#browse",
                                                       browse);
                            }
                            if(send!=null){
                                Configuration.setValue(
                                                       "auth#groups#" + group
                                                       + "#accessedqueues#"
                                                       + queue + "#send",
                                                       send);
                            }
                            if(receive!=null){
                                Configuration.setValue(
                                                       "auth#groups#" + group
                                                       + "#accessedqueues#"
                                                       + queue + "#receive",
                                                       receive);
                            }
                            security.grantQueueAccess(group,queue);
                        } else {
                            status = "Not define the group's name or the queue grant name!";
                            break;
                        }
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 18: { // grant a group access to a topic
                try {
                    Properties props = pr.getProperties();
                    String group = props.getProperty("group");
                    String topic = props.getProperty("topic");
                    String publish = props.getProperty("publish");
                    String subscribe = props.getProperty("subscribe");
                    String durable = props.getProperty("durable");
                    //check if group grant topic has been defined
                    if (Configuration.exists(
                                "auth#groups#" + group
                                + "#accessedtopics#" + topic)) {
                        status = "The topic grant has been defined!";
                        break;
                    } else {
                        if ((group != null) && (topic!=null)) {
                            Configuration.setValue(
                                                   "auth#groups#" + group
                                                   + "#accessedtopics#"
                                                   + topic, null);
                            if(publish!=null){
                                Configuration.setValue(
                                                       "auth#groups#" + group
                                                       + "#accessedtopics#"
                                                       + topic + "#publish",
                                                       publish);
                            }
                            if(subscribe!=null){
                                Configuration.setValue(
                                                       "auth#groups#" + group
                                                       + "#accessedtopics#"
                                                       + topic + "#subscribe",
                                                       subscribe);
                            }
                            if(durable!=null){
                                Configuration.setValue(
                                                       "auth#groups#" + group
                                                       + "#accessedtopics#"
                                                       + topic + "#durable",
                                                       durable);
                            }
                            security.grantTopicAccess(group,topic);
                        } else {
                            status = "Not define the group's name or the topic grant name!";
                            break;
                        }
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 23: { // add resource group
                try {
                    Properties props = pr.getProperties();
                    String resGroup = props.getProperty("resourcegroup");
                    String maxSession = props.getProperty("maxsession");
                    String maxTmpQ = props.getProperty("maxtmpqueue");
                    String maxProducer = props.getProperty("maxproducer");
                    String maxConsumer = props.getProperty("maxconsumer");
                    //check if the resource group has been defined
                    if (Configuration.exists("auth#resourcegroups#" + resGroup)) {
                        status = "The resource group has been defined!";
                        break;
                    } else {
                        if (resGroup != null) {
                            Configuration.setValue(
                                                   "auth#resourcegroups#" +
                                                   resGroup, null);
                            // Each limit (sessions, temp queues, producers, consumers) is written
                            // only when present. security.createResourceGroup runs after all of
                            // them are set.
                            if(maxSession!=null){
                                Configuration.setValue("auth#resourcegroups#" + resGroup
                                                       + "#maxsessions", maxSession);
                            }
                            if(maxTmpQ!=null){
                                Configuration.setValue("auth#resourcegroups#" + resGroup
                                                       + "#maxtempqueues", maxTmpQ);
                            }
                            if(maxProducer!=null){
                                Configuration.setValue("auth#resourcegroups#" + resGroup
                                                       + "#maxproducers", maxProducer);
                            }
                            if(maxConsumer!=null){
                                Configuration.setValue("auth#resourcegroups#" + resGroup
                                                       + "#maxconsumers", maxConsumer);
                            }
                            security.createResourceGroup(resGroup);
                        } else {
                            status = "Not define the resource group's name!";
                            break;
                        }
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 29: { // add user
                try {
                    Properties props = pr.getProperties();
                    String user = props.getProperty("user");
                    String password = props.getProperty("password");
                    String group = props.getProperty("group");
                    String resGroup = props.getProperty("resourcegroup");
                    String allowedHosts = props.getProperty("allowedhosts");
                    //check if the user has been defined
                    if (Configuration.exists("auth#users#" + user)) {
                        status = "The user has been defined!";
                        break;
                    } else {
                        // A named group or resource group must already exist in security. These
                        // checks run before any key is written, so a rejected user leaves no
                        // configuration behind.
                        if ((group!=null)&&(security.groupExists(group) == false)) {
                            status = "The user's group does not exist!";
                            break;
                        }
                        if ((resGroup!=null)&& (security.resourceGroupExists(resGroup) ==false)) {
                            status = "The user's resource group does not exist!";
                            break;
                        }
                        if (user != null) {
                            Configuration.setValue(
                                                   "auth#users#" + user, null);
                            // Password, group, resource group and allowed hosts are written only
                            // when supplied, and security.createUser is called last.
                            if(password!=null){
                                Configuration.setValue(
                                                       "auth#users#" + user + "#password",
                                                       password);
                            }
                            if(group!=null){
                                Configuration.setValue(
                                                       "auth#users#" + user + "#group",
                                                       group);
                            }
                            if(resGroup!=null){
                                Configuration.setValue(
                                                       "auth#users#" + user + "#resourcegroup",
                                                       resGroup);
                            }
                            if(allowedHosts!=null){
                                Configuration.setValue(
                                                       "auth#users#" + user + "#allowedhosts",
                                                       allowedHosts);
                            }
                            security.createUser(user);
                        } else {
                            status = "Not define the user's name!";
                            break;
                        }
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 42: { // add queue definition
                try {
                    Properties props = pr.getProperties();
                    String queueName = props.getProperty("queue");
                    //check if the queue has been defined
                    if (Configuration.exists("queues#queuedef#" + queueName)) {
                        status = "The queue has been defined!";
                        break;
                    } else {
                        // As in case 8, the optional queue settings are read from the request
                        // under their full configuration key, for example
                        // queues#queuedef#orders#cachesize.
                        String qCacheSize =
                            "queues#queuedef#" + queueName + "#cachesize";
                        String qCleanupInterval =
                            "queues#queuedef#" + queueName + "#cleanupinterval";
                        String qMaxMess =
                            "queues#queuedef#" + queueName + "#maxmessages";
                        String qMode =
                            "queues#queuedef#" + queueName + "#mode";
                        String qFCS =
                            "queues#queuedef#" + queueName + "#flowcontrolstartsize";
                        String qCacheSizeValue = props.getProperty(qCacheSize);
                        String qCleanupIntervalValue =
                            props.getProperty(qCleanupInterval);
                        String qMaxMessValue = props.getProperty(qMaxMess);
                        String qModeValue = props.getProperty(qMode);
                        String qFCSValue = props.getProperty(qFCS);
                        //set queue name
                        Configuration.setValue(
                                               "queues#queuedef#" + queueName, null);
                        if (qCacheSizeValue != null) {
                            Configuration.setValue(
                                                   qCacheSize,
                                                   qCacheSizeValue);
                        }
                        if (qCleanupIntervalValue != null) {
                            Configuration.setValue(
                                                   qCleanupInterval,
                                                   qCleanupIntervalValue);
                        }
                        if (qMaxMessValue != null) {
                            Configuration.setValue(
                                                   qMaxMess,
                                                   qMaxMessValue);
                        }
                        if (qModeValue != null) {
                            Configuration.setValue(
                                                   qMode,
                                                   qModeValue);
                        }
                        if (qFCSValue != null) {
                            Configuration.setValue(
                                                   qFCS,
                                                   qFCSValue);
                        }
                        // The live queue is created with a null connection context after its
                        // configuration keys are written.
                        queues.createQueue(queueName,(ConnectionContext)null);
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 51: { // add topic
                try {
                    Properties props = pr.getProperties();
                    String topicName = props.getProperty("topic");
                    //check if the topic has been defined
                    if (Configuration.exists("topics#topicdef#" + topicName)) {
                        status = "The topic has been defined!";
                        break;
                    } else {
                        //set topic name
                        Configuration.setValue(
                                               "topics#topicdef#" + topicName, null);
                        topics.addTopic(topicName);
                    }
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            default: {
                status = "Wrong protocol type indentifier";
                break;
            }
            }
            // Each reply opens a sender on the reply queue and sends one non-persistent text
            // message at priority 9, the highest JMS priority. It then commits and closes the
            // sender. Send failures are ignored, so the handler always returns normally.
            if (replyTo != null) {
                try {
                    QueueSenderHandler replyTo_sender =
                        queues.openSender(replyTo.getQueueName(), null);
                    ProducerTransaction replyTo_producer =
                        replyTo_sender.createSender();
                    TextMessageImpl tm = new TextMessageImpl();
                    tm.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                    tm.setJMSDestination(replyTo);
                    tm.setJMSPriority(9);
                    tm.setText(status);
                    replyTo_producer.send(tm);
                    replyTo_producer.commit();
                    replyTo_sender.close();
                } catch (Exception e) {
                }
            }
        }

        /**
         * Type 59 replies with the configuration file text. Types 61 and 62 hand a Rebooter to the
         * manager pool and send no reply. Other types are ignored and get no reply.
         */
        public void handle(CommandRequest cr) {
            switch (cr.getType()) {
            case 59: { // send back the server configuration file
                StringBuffer buf = new StringBuffer(4096);
                try {
                    BufferedReader reader =
                        new BufferedReader(
                            new FileReader(Configuration.getConfigFile()));
                    String aLine = null;
                    // Lines are rejoined with the platform line separator. If reading fails
                    // partway, the error text is appended after whatever was already read.
                    while ((aLine = reader.readLine()) != null) {
                        buf.append(aLine);
                        buf.append(System.getProperty("line.separator"));
                    }
                    reader.close();
                } catch (FileNotFoundException fe) {
                    buf.append("Server configuration file can not be found!");
                } catch (IOException ie) {
                    buf.append(
                        "Exception occurred in reading server configuration file!");
                }
                if (replyTo != null) {
                    try {
                        QueueSenderHandler replyTo_sender =
                            queues.openSender(replyTo.getQueueName(), null);
                        ProducerTransaction replyTo_producer =
                            replyTo_sender.createSender();
                        TextMessageImpl tm = new TextMessageImpl();
                        tm.setJMSDeliveryMode(
                            DeliveryMode.NON_PERSISTENT);
                        tm.setJMSDestination(replyTo);
                        tm.setJMSPriority(9);
                        tm.setText(buf.toString());
                        replyTo_producer.send(tm);
                        replyTo_producer.commit();
                        replyTo_sender.close();
                    } catch (Exception e) {
                    }
                }
                break;
            }
            case 61: { // halt server
                // Halting runs as a separate task on mgrPool, not on the thread handling this
                // request.
                mgrPool.submit(new Rebooter(false));
                break;
            }
            case 62: { // reboot server
                mgrPool.submit(new Rebooter(true));
                break;
            }
            }
        }

        /**
         * Each type removes one named item given by the request value. User, group, resource
         * group, queue and topic deletions update the live subsystem first and then remove the
         * configuration key. Demon deletion touches only Configuration, and alias deletion removes
         * the key and then the alias in naming.
         */
        public void handle(NameRequest nr) {
            byte type = nr.getType();
            String status = "ok";
            switch (type) {
            /**
             * Delete a pair definition
             */
            case 2: {
                try {
                    String pairDemonName = nr.getValue();
                    Configuration.removeKey("server#demons#" + pairDemonName);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            /**
             * Delete a ConnectionFactory from the name registry.
             */
            case 9: {
                try {
                    String aliase = nr.getValue();
                    String str =
                        "jndi#alias#" + aliase;
                    Configuration.removeKey(str);
                    naming.removeAlias(aliase);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }

            case 12: { // delete user group
                try {
                    String group = nr.getValue();
                    security.removeUserGroup(group);
                    Configuration.removeKey("auth#groups#" + group);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 14: { // delete a group's queue grant, value is "group:queue"
                try {
                    String groupEntry = nr.getValue();
                    // The value has the form "group:queue" and is split at the first colon. For
                    // example, "ops:orders" gives group "ops" and queue "orders". A value with no
                    // colon makes substring throw, and the exception text becomes the status.
                    String group =
                        groupEntry.substring(0, groupEntry.indexOf(':'));
                    String queue =
                        groupEntry.substring(
                                             groupEntry.indexOf(':') + 1);
                    security.removeQueueEntry(group,queue);
                    Configuration.removeKey(
                                            "auth#groups#" + group
                                            + "#accessedqueues#" + queue);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 19: { // delete a group's topic grant, value is "group:topic"
                try {
                    String groupEntry = nr.getValue();
                    // Split the same way as case 14, for example "ops:prices" gives group "ops"
                    // and topic "prices".
                    String group =
                        groupEntry.substring(0, groupEntry.indexOf(':'));
                    String topic =
                        groupEntry.substring(
                                             groupEntry.indexOf(':') + 1);
                    security.removeGroupEntry(group,topic);
                    Configuration.removeKey(
                                            "auth#groups#" + group
                                            + "#accessedtopics#" + topic);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 24: { // delete resource group
                try {
                    String resGroup = nr.getValue();
                    security.removeResourceGroup(resGroup);
                    Configuration.removeKey("auth#resourcegroups#" + resGroup);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 30: { // delete user
                try {
                    String user = nr.getValue();
                    security.removeUser(user);
                    Configuration.removeKey("auth#users#" + user);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            /**
             * Delete a queue from the table
             */
            case 43: {
                try {
                    String queueName = nr.getValue();
                    queues.deleteQueue(queueName,false);
                    Configuration.removeKey("queues#queuedef#" + queueName);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            case 52: { // delete topic
                try {
                    String topicName = nr.getValue();
                    topics.removeTopic(topicName);
                    Configuration.removeKey("topics#topicdef#" + topicName);
                } catch (Exception e) {
                    status =
                        "Exception occurred: " + e.getMessage();
                }
                break;
            }
            default: {
                status = "Wrong protocol type indentifier";
                break;
            }
            }
            if (replyTo != null) {
                try {
                    QueueSenderHandler replyTo_sender =
                        queues.openSender(replyTo.getQueueName(), null);
                    ProducerTransaction replyTo_producer =
                        replyTo_sender.createSender();
                    TextMessageImpl tm = new TextMessageImpl();
                    tm.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                    tm.setJMSDestination(replyTo);
                    tm.setJMSPriority(9);
                    tm.setText(status);
                    replyTo_producer.send(tm);
                    replyTo_producer.commit();
                    replyTo_sender.close();
                } catch (Exception fe) {
                }
            }
        }

        /**
         * Only type 10 is handled. The request's value is the new setting, and a null value fails
         * on equals and is reported through the exception status.
         */
        public void handle(PropertyRequest pr) {
            byte type = pr.getType();
            String property = pr.getValue();
            String status = "ok";
            String name = pr.getName();
            try {
                switch (type) {
                case 10: { // enable or disable security
                    // equals is case-sensitive, so only the exact strings "true" and "false" are
                    // accepted. The security switch is flipped before the new value is written to
                    // auth#enabled.
                    if ((property.equals("true") == false)
                        && (property.equals("false") == false)) {
                        status =
                            "The value must be a boolean value(true or false)";
                        break;
                    } else {
                        security.setEnabled(
                                            Boolean.valueOf(property).booleanValue());
                        Configuration.setValue("auth#enabled",property);
                    }
                    break;
                }
                default: {
                    status = "Wrong protocol type indentifier";
                    break;
                }
                }
            } catch (Exception e) {
                status = "Exception occurred: " + e.getMessage();
            }
            if (replyTo != null) {
                try {
                    QueueSenderHandler replyTo_sender =
                        queues.openSender(replyTo.getQueueName(), null);
                    ProducerTransaction replyTo_producer =
                        replyTo_sender.createSender();
                    TextMessageImpl tm = new TextMessageImpl();
                    tm.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                    tm.setJMSDestination(replyTo);
                    tm.setJMSPriority(9);
                    tm.setText(status);
                    replyTo_producer.send(tm);
                    replyTo_producer.commit();
                    replyTo_sender.close();
                } catch (Exception fe) {
                }
            }
        }
    }

    /**
     * Task that reboots the kernel when restart is true and halts it when restart is false.
     * CommandHandler submits it for command types 62 and 61.
     */
    private class Rebooter implements Task {

        //The server will be rebooted if this variable set to true
        //The server will be halted if this variable set to false
        boolean restart;

        Rebooter(boolean restart) {
            this.restart = restart;
        }
        public boolean shouldRun() {
            return true;
        }
        public boolean isLongRunning() {
            return false;
        }
        public String getPoolName() {
            return "SystemPOOL";
        }
        public String getDescription() {
            return "MgrSubsystem rebooter thread";
        }
        public void cancel() {
        }
        public void run() {
            if (restart)
                Kernel.getInstance().reboot();
            else
                Kernel.getInstance().halt();
        }
    }
    /**
     * Threadpool, queue, timer, topic and security services are fetched directly. Routing and
     * naming are obtained through availability callbacks. The request receiver is opened only
     * inside the naming callback, so no request is consumed before naming is set.
     */
    protected void start(Configuration config) throws ServiceException {
        if (log.isDebugEnabled())
            log.debug(I18NTools.getString("com.evvodex", "LOG.2"));
        adminConfig = config;
        threadPool = (PoolManager) Kernel.getInstance().getService("kernel$threadpool");
        mgrPool  = threadPool.getPool("MgrPOOL");
        updatePool = threadPool.getPool("MgrPOOL");
        //obtain the queue subsystem of kernel
        queues = (QueueSubsystem) Kernel.getInstance().getService("kernel$queue");

        timer = (SubscriptionScheduler) Kernel.getInstance().getService("kernel$timer");
        topics = (TopicManager) Kernel.getInstance().getService("kernel$topic");
        security = (AuthManager) Kernel.getInstance().getService("kernel$security");

        try {
            // Reuses the request queue if it already exists. Any failure here is rethrown as
            // ServiceException and ends start.
            if (!queues.queueExists(QUEUE_NAME))  {
                queues.createQueue(QUEUE_NAME,(ConnectionContext)null);
            }} catch (Exception ie) {
                throw new ServiceException(ie.getMessage());
            }

        try {
            Kernel.getInstance().getService("kernel$routing", new ServiceListener() {
                    public void onAvailable(ServiceEvent e) {
                        // Exceptions while fetching the routing service are ignored.
                        try { routing = (BaseSubsystem)Kernel.getInstance().getService("kernel$routing"); } catch (Exception ex) {} 
                    }
                });

            Kernel.getInstance().getService("kernel$naming", new ServiceListener() {
                    public void onAvailable(ServiceEvent e) {
                        try {
                            naming = (NamingSubsystem) Kernel.getInstance().getService("kernel$naming");
                            listener = new RequestListener();
                            // Opens the receiver, creates a receive transaction and hands the
                            // listener to it. After each message, RequestListener.run creates a
                            // new transaction and hands itself over again.
                            sessionFactory = queues.openReceiver(QUEUE_NAME, null, null);
                            consumer = sessionFactory.createReceiver(false);
                            consumer.sendCommand(listener);
                        } catch (Exception e2) {}
                    }
                });
        }
        catch (Exception ie) {
            throw new ServiceException(ie.getMessage());
        }
    }
    /**
     * deactivate runs first, so tree listening and batching stop before the lease senders are
     * closed.
     */
    protected void stop() throws ServiceException {

        if (log.isDebugEnabled())
            log.debug(I18NTools.getString("com.evvodex", "LOG.21"));
        deactivate();
        clearListeners();
        timer.unschedule(120000,this);
        // Entries are copied to an array before each lease's sender is closed, and the map is
        // cleared afterwards.
        Object e[] = sessions.entrySet().toArray();
        for (int i = 0; i < e.length; i++) {
            QueueSenderHandler qs = (QueueSenderHandler)((Lease)((Map.Entry)e[i]).getValue()).getHolder();
            try { qs.close();  } catch (Exception ex) { }
        }
        sessions.clear();
        // ClientSession.close removes its own entry from serverRequests. Iterating over a copied
        // array keeps that removal from touching the collection being walked.
        Object list[] = serverRequests.entrySet().toArray();
        for (int i = 0; i < list.length; i++)
            ((ClientSession) ((Map.Entry)list[i]).getValue()).close();
        serverRequests.clear();
        try { sessionFactory.close(); } catch (Exception ex) { }
        try { queues.deleteQueue(QUEUE_NAME,false); } catch (Exception ex) { }
    }
    /*
     * Check expired leases.
     */
    public void onTimer(TimerEvent event) {
        long now = System.currentTimeMillis();
        synchronized(sessions){
            Iterator itr = sessions.entrySet().iterator();
            while (itr.hasNext()) {
                Lease ls = (Lease)((Map.Entry)itr.next()).getValue();
                if (ls.isExpired(now)) {
                    QueueSenderHandler qs = (QueueSenderHandler)ls.getHolder();
                    try { qs.close(); } catch (Exception e) { }
                    itr.remove();
                } 
            }
        }
        // When the last lease has expired, publishing stops. deactivate returns at once if the
        // cycle is already inactive.
        if(sessions.size() == 0) deactivate();
    }
    /**
     * Sends a batch of updates to every administrator lease; leases that
     * fail are closed and dropped.
     */
    private void sendUpdates(ChangeEvent[] updates) {
        boolean dead_sessions = false;
        String brokerName = Kernel.getInstance().getHostName();
        synchronized(sessions){ 
            Iterator itr = sessions.entrySet().iterator();
            while(itr.hasNext()){
                Lease value = (Lease)((Map.Entry)itr.next()).getValue();
                if(value.isAdministrator()){
                    QueueSenderHandler qs = null; 
                    try{
                        ObjectMessageImpl msg = new ObjectMessageImpl();
                        msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                        msg.setStringProperty("broker_name",brokerName);
                        msg.setStringProperty("mgrmsgtype","mgr_update");
                        msg.setObject(updates);
                        msg.setJMSDestination(value.getQueue());
                        qs = (QueueSenderHandler)value.getHolder();
                        ProducerTransaction prod = qs.createSender();
                        prod.send(msg);
                        prod.commit();
                    } catch(Exception e){
                        // A lease whose send fails is closed and removed right away through the
                        // iterator, which is safe during iteration.
                        try {  qs.close(); } catch (Exception ex) { }
                        itr.remove();
                    }
                }
            }  
            // Emptiness is read while the lock is held, but deactivate is called only after the
            // sessions lock has been released.
            dead_sessions = (sessions.size() == 0);
        }
        if (dead_sessions) deactivate();
    }

    /*
     * Start the config update cycle.
     */
    private void activate() {
        try {
            batcher = new UpdateBatcher();
            timer.schedule(tickMillis, batcher,true);
            RootHolder.getInstance().addEntityListener(this);
            // Attaches this visitor to every attribute and this listener to every descendant
            // entity. The root entity itself was registered on the line above.
            applyTree(true, RootHolder.getInstance());
            timer.schedule(120000, this, true);  
            notifyListeners(true);
        } catch (Exception ie) { }
    }

    /*
     * Stop the config update cycle.
     */
    synchronized private void deactivate() {
        if (batcher == null) return;
        RootHolder.getInstance().removeEntityListener(this);
        applyTree(false, RootHolder.getInstance());
        timer.unschedule(tickMillis, batcher);
        // Clearing the field stops childAdded, childRemoved and visit from queuing further
        // changes.
        batcher = null;
        timer.unschedule(120000,this);
        notifyListeners(false);
    }

    /**
     * The new subtree is attached first, so its later changes are also seen. When active, an
     * ENTITY_ADD event is queued with the parent's path and the child's name, followed by one
     * PROPERTY_CHANGE per attribute held directly by the child.
     */
    public void childAdded(Entity parent, Entity child) {
        applyTree(true, child);
        if (batcher != null) {
            // 0: child added
            batcher.addUpdate(new ChangeEvent(ChangeEvent.ENTITY_ADD, parent.getNamePath(),
                                              child.getName(), null));
            for (Object obj : child.getProperties().entrySet())
                visit((Attribute2)((Map.Entry)obj).getValue());
        }
    }

    /**
     * Detaches from the removed subtree. When active, it queues an ENTITY_REMOVE carrying the
     * parent's path and the child's name.
     */
    public void childRemoved(Entity parent, Entity child) {
        applyTree(false, child);
        if (batcher != null)
            // 1: child removed
            batcher.addUpdate(new ChangeEvent(ChangeEvent.ENTITY_REMOVE, parent.getNamePath(), child.getName(), null));
    }

    /**
     * Queues a PROPERTY_CHANGE with the owning entity's path, the attribute name and its current
     * value. Nothing is queued while the cycle is inactive.
     */
    public void visit(Attribute2 attr){
        if(batcher != null){
            // 2: property changed
            batcher.addUpdate(new ChangeEvent(ChangeEvent.PROPERTY_CHANGE, attr.getEntity().getNamePath(),
                                              attr.getName(), attr.getValue()));
        }
    }

    /**
     * Depth-first walk. Each attribute of the given entity is accepted or unaccepted, and each
     * child gets this listener added or removed before the walk recurses into it. The entity
     * passed in does not get its own listener changed here.
     */
    private void applyTree(boolean add, Entity current){
        Map properties = current.getProperties();
        if (properties.size() > 0) {
            for (Object obj : properties.entrySet()) {
                Attribute2 attr = (Attribute2)((Map.Entry)obj).getValue();
                if(add) attr.accept(this);
                else attr.unaccept(this); 
            }
        }
        Map children= current.getChildren();
        if (children.size() > 0) {
            for (Object obj : children.entrySet()) {
                Entity child = (Entity)((Map.Entry)obj).getValue();
                if(add)
                    child.addEntityListener(this);
                else 
                    child.removeEntityListener(this);
                applyTree(add, child);
            }
        }
    }

    private void handleLeaseRequest(ObjectMessageImpl msg) {
        try {
            // Holding the sessions lock makes the check for an existing lease, the optional
            // activation and the insert one atomic step against onTimer and sendUpdates.
            synchronized (sessions) {
                Lease ls = (Lease)msg.getObject();
                QueueDestination qd = (QueueDestination)ls.getQueue();
                String nm = qd.getQueueName();
                // Leases are keyed by reply queue name. A second request for the same queue only
                // refreshes the stored lease's time, and the newly received Lease object is
                // discarded.
                Lease existing = (Lease) sessions.get(nm);
                if(existing == null){
                    // An empty map means the cycle is inactive. activate runs before the first
                    // lease is stored.
                    if(sessions.size() == 0)
                        activate();
                    // The lease carries its own sender, which is later used by sendUpdates and
                    // closed on expiry or stop.
                    ls.setHolder(queues.openSender(nm,null));
                    ls.setLeasedAt(System.currentTimeMillis());
                    sessions.put(nm, ls);
                } else {  existing.setLeasedAt(System.currentTimeMillis()); }}
        } catch(Exception e) {  
            if(log.isEnabledFor(Priority.WARN))
                log.error("Exception: " + e.getMessage());
        }
    }

    /**
     * The message body is an Object[] holding the command name and a String[] of arguments. Only
     * "get_configuration" is answered: the whole RootHolder entity tree is sent as one
     * non-persistent object message to the JMSReplyTo queue.
     */
    private void handleCommand(ObjectMessageImpl msg) {
        try {
            QueueDestination brokerName = (QueueDestination) msg.getJMSReplyTo();
            QueueSenderHandler qs = queues.openSender(brokerName.getQueueName(), null);
            ProducerTransaction trans = qs.createSender();
            ObjectMessageImpl obj_msg = new ObjectMessageImpl();
            Object commandContent[] = (Object[])msg.getObject(); 
            String command = (String)commandContent[0];
            String args[] = (String[])commandContent[1];
            if(command.equals("get_configuration")){
                Entity root = RootHolder.getInstance();
                obj_msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
                obj_msg.setObject(root);
                obj_msg.setJMSDestination(brokerName);
                trans.send(obj_msg);
                trans.commit();
                qs.close();
            }
            else {
                // Any other command name is only logged. The sender opened above is left to the
                // catch block, which only logs.
                throw new Exception("Invalid Command");
            }
        } catch (Exception e) {
            if(log.isEnabledFor(Priority.ERROR))
                log.error("Exception thrown: " + e.getMessage()); } }

    /**
     * The message body is the broker's reply destination. Only one ClientSession may exist per
     * queue name, so a repeated request is logged as an error and the existing session stays as it
     * is.
     */
    private void handleBrokerRequest(ObjectMessageImpl msg) {
        try {
            QueueDestination brokerName = (QueueDestination) msg.getObject();
            ClientSession request = (ClientSession) serverRequests.get(brokerName.getQueueName());
            if(request ==null){
                serverRequests.put(brokerName.getQueueName(),
                                   new ClientSession(brokerName));
            }
            else {  throw new Exception("server request error"); }
        } catch (Exception e) {
            if(log.isEnabledFor(Priority.ERROR))
                log.error("Exception thrown: " + e.getMessage()); } } 

    /*
     * Wrap up the queue session and any listeners associated with it.
     */
    private class ClientSession {
        QueueDestination request;
        String queueName;
        QueueSenderHandler session;
        NamedEventAdapter queueListener;
        ConnectionStateListener routingListener;

        ClientSession(QueueDestination brokerName) throws Exception {
            request = brokerName;
            queueName = brokerName.getQueueName();
            // The sender is opened before the listeners are registered, so sendReply can run as
            // soon as routing events arrive.
            session = queues.openSender(queueName, null);

            // Any onUpdated event on the reply queue tears the session down.
            queueListener = new NamedEventAdapter(){
                    public void onUpdated(NamedEvent e){close();} };
            queues.addQueueListener(queueName, queueListener);

            // Needs the routing service, which start sets asynchronously.
            RouteTarget[] rt = routing.getRouteTargets();
            StringBuffer sb = new StringBuffer();
            sb.append("broker_reachable");
            sb.append(' ');
            sb.append(Kernel.getInstance().getHostName());
            // With host "h1" and local targets "h2" and "h3", the first reply reads
            // "broker_reachable h1 h2 h3". Targets that are not local are skipped.
            if(rt!=null){
                for(int i=0; i < rt.length;i++){
                    if(rt[i].isLocal()){
                        sb.append(' ');
                        sb.append(rt[i].getHost());
                    }
                }
            }
            routingListener = new ConnectionStateAdapter() {
                    // Each routing message is forwarded with a "broker_reachable" or
                    // "broker_unreachable" prefix. A failed send closes the whole session.
                    public void onReceived (ConnectionMessageEvent e){
                        try { sendReply("broker_reachable "+e.getMessage()); } 
                        catch (Exception ex) {
                            if(log.isEnabledFor(Priority.WARN))
                                log.error("Exception thrown on sending routing info: " 
                                          +ex.getMessage());
                            close();                                    }
                    }
                    public void onClosed   (ConnectionMessageEvent e){
                        try { sendReply("broker_unreachable "+e.getMessage()); } 
                        catch (Exception ex) {
                            if(log.isEnabledFor(Priority.WARN))
                                log.error("Exception thrown on sending routing info: " 
                                          +ex.getMessage());
                            close();                                    }
                    }
                };
            routing.addConnectionListener(routingListener);
            sendReply(sb.toString());
        }

        /**
         * Opens a new send transaction for every reply and commits it at once. Messages carry
         * mgrmsgtype "brokers_response" and go to the destination from the original request.
         */
        private void sendReply(String reply)throws Exception{
            TextMessageImpl textMsg = new TextMessageImpl();
            textMsg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
            textMsg.setStringProperty("mgrmsgtype", "brokers_response");
            textMsg.setJMSDestination(request);
            textMsg.setText(reply);
            ProducerTransaction sender = session.createSender();
            sender.send(textMsg);
            sender.commit();
        }

        String getQueueName2() {return queueName; }

        /**
         * The entry is removed from serverRequests first, so a later brokers_request for the same
         * queue can create a new session. Failures in the remaining cleanup are ignored.
         */
        public void close() {
            try {
                serverRequests.remove(queueName);
                routing.removeConnectionListener(routingListener);
                queues.removeQueueListener(queueName, queueListener);
                session.close(); } catch (Exception e){}}
    }

    /*
     * Sends a batch of updates from the update pool.
     */
    class UpdateSender implements Task {
        ChangeEvent[] updates;
        public UpdateSender(ChangeEvent[] updates) {
            this.updates = updates;
        }
        public boolean shouldRun() {
            return true;
        }
        public boolean isLongRunning() {
            return false;
        }
        public String getPoolName() {
            return "MgrPOOL";
        }
        public String getDescription() {
            return "Server Info Update Sender";
        }
        public void cancel() {}

        public void run() { sendUpdates(updates); }
    }

    /*
     * The batcher sends batches of changes every 500ms at most. 
     */
    private class UpdateBatcher implements TimerListener {

        /**
         * Created on the first addUpdate after a flush and set back to null by each flush.
         */
        ArrayList pendingUpdates = null;

        public UpdateBatcher() {}

        public synchronized void addUpdate(ChangeEvent change) {
            if(pendingUpdates == null) pendingUpdates = new ArrayList();
            // property changes replace an equal pending change
            if(change.getType() == ChangeEvent.PROPERTY_CHANGE){
                boolean hasUpdate = false;
                for(int i =0; i< pendingUpdates.size(); i++){
                    ChangeEvent e = (ChangeEvent)pendingUpdates.get(i);
                    if(e.equals(change)){
                        pendingUpdates.set(i, change);
                        hasUpdate = true;
                        break;
                    }
                }
                if(!hasUpdate) pendingUpdates.add(change);
            }
            else pendingUpdates.add(change);
        }

        /**
         * The list is copied and reset while holding the lock, and the batch is submitted after
         * the lock is released, so addUpdate is not held up by the submission. A tick with nothing
         * pending submits nothing.
         */
        public void onTimer(TimerEvent event) {
            ChangeEvent[] evtArray = null;
            synchronized (this) {
                if (pendingUpdates != null && pendingUpdates.size() > 0) {
                    evtArray = (ChangeEvent[])pendingUpdates.toArray(new ChangeEvent[pendingUpdates.size()]);
                    pendingUpdates.clear();
                    pendingUpdates = null; 
                }
            }
            if (evtArray != null) {
                updatePool.submit(new UpdateSender(evtArray));
            }
        }
    }

    /*
     * Listen on destination queue for incoming messages
     */
    private class RequestListener extends AbstractMessageHandler {
        ObjectMessageImpl currentMessage = null;
        public RequestListener() { }
        public boolean shouldRun(){ return true; }
        public void onMessage(String des, Message msg) {
            try{
                // A message that is not an ObjectMessageImpl leaves currentMessage null. run then
                // fails at the first read, prints the stack trace and goes on to re-arm.
                currentMessage = msg instanceof ObjectMessageImpl ? (ObjectMessageImpl) msg : null;
                mgrPool.submit(this);
            }catch(Exception e){e.printStackTrace();}
        }
        public void onError(Exception ie) {}
        public boolean isLongRunning() {
            return true;
        }
        public String getPoolName() {return "MgrPOOL"; }
        public String getDescription() { return "Management listener queue request handler"; }
        public void cancel() {}
        public void run() {
            try {
                // The receive is committed before the message is handled.
                consumer.commit();
                String type = currentMessage.getStringProperty("mgrmsgtype");
                // An "mgrmsgtype" property selects one of the three internal handlers. Other
                // values of the property are ignored.
                if(type!=null){
                    if (type.equals("lease_request"))
                        handleLeaseRequest(currentMessage);
                    else if (type.equals("command"))
                        handleCommand(currentMessage);
                    else if (type.equals("brokers_request"))
                        handleBrokerRequest(currentMessage);
                }else{
                    // Without the property, the body must be an AdminRequest. A new CommandHandler
                    // carries the reply destination from JMSReplyTo.
                    AdminRequest request =
                        (AdminRequest)currentMessage.getObject();
                    CommandHandler args = new CommandHandler();
                    args.setReplyTo((QueueDestination)
                                    currentMessage.getJMSReplyTo());
                    request.handle(args);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Kept in its own try so that a failure above still leads to a new receive transaction
            // and further messages are consumed.
            try {
                currentMessage = null;
                consumer = sessionFactory.createReceiver(false);
                consumer.sendCommand(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    } 
}
