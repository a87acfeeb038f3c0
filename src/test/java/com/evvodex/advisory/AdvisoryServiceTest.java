/*
 * Runs the advisory service inside a started engine and talks to it as a client would. A request
 * header goes to the ilink.advisory topic through the queue subsystem, and answers are read from a
 * temporary reply queue. The first answer to each request is an AdvisoryMarker. Later answers are
 * AdvisoryInfo messages, pushed when publish reports a consumer or producer change on the watched
 * destination. The helpers share the queues and replies fields, and each test sets them before
 * calling request or reply.
 */
package com.evvodex.advisory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.queue.QueueSubsystem;
import app.topic.TopicManager;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.advisory.protocol.AdvisoryHeader;
import com.evvodex.advisory.protocol.AdvisoryInfo;
import com.evvodex.advisory.protocol.AdvisoryMarker;
import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.TopicDestination;
import java.io.Serializable;
import javax.jms.ObjectMessage;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;
import message.ObjectMessageImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AdvisoryServiceTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    QueueSubsystem queues;
    String replies;

    /** What a client's AdvisorySupport sends: a header on topic ilink.advisory, replies to a queue of its own. */
    void request(String destination, byte destinationType, byte role, TopicManager topics) throws Exception {
        TopicDestination advisory = topics.ensureTopic(new TopicDestination("ilink.advisory"));
        ObjectMessageImpl message = new ObjectMessageImpl();
        message.setJMSDestination(advisory);
        message.setJMSReplyTo(new QueueDestination(replies));
        message.setObject(new AdvisoryHeader(destination, destinationType, role));
        // The message goes through the queue that backs the advisory topic and is committed so the
        // service can see it.
        ProducerTransaction sender = queues.openSender(advisory.getQueueName(), null).createSender();
        sender.send(message);
        sender.commit();
        // The marker comes first, so waiting for it here means later reply calls see only info
        // messages.
        assertTrue(reply() instanceof AdvisoryMarker);
    }

    Serializable reply() throws Exception {
        // Each call opens a new receiver on the reply queue and waits up to 5000 ms. It commits
        // after reading, so the message is consumed.
        ConsumerTransaction receiver = queues.openReceiver(replies, null, null).createReceiver(false);
        ObjectMessage message = (ObjectMessage) receiver.receiveTimeout(5000);
        receiver.commit();
        return message.getObject();
    }

    @Test(timeout = 60000)
    public void aRequestWithoutReplyQueueDoesNotStopLaterRequests() throws Exception {
        Kernel kernel = ServicesFixture.startEngine(dir.getRoot());
        try {
            queues = (QueueSubsystem) kernel.getService("kernel$queue");
            TopicManager topics = (TopicManager) kernel.getService("kernel$topic");
            replies = queues.createTemporaryQueue();
            TopicDestination advisory = topics.ensureTopic(new TopicDestination("ilink.advisory"));
            ObjectMessageImpl message = new ObjectMessageImpl();
            message.setJMSDestination(advisory);
            message.setObject(new AdvisoryHeader("testqueue", AdvisoryService.queueType, AdvisoryService.consumerType));
            ProducerTransaction sender = queues.openSender(advisory.getQueueName(), null).createSender();
            sender.send(message);
            sender.commit();

            // The proper request must still get its marker after the one with no reply queue.
            request("testqueue", AdvisoryService.queueType, AdvisoryService.consumerType, topics);
        } finally {
            kernel.halt();
        }
    }

    @Test
    public void aWatcherOfAQueueIsToldTheCountOfItsConsumersAndProducers() throws Exception {
        Kernel kernel = ServicesFixture.startEngine(dir.getRoot());
        try {
            queues = (QueueSubsystem) kernel.getService("kernel$queue");
            AdvisoryService advisory = (AdvisoryService) kernel.getService("kernel$advisory");
            TopicManager topics = (TopicManager) kernel.getService("kernel$topic");
            replies = queues.createTemporaryQueue();

            request("testqueue", AdvisoryService.queueType, AdvisoryService.consumerType, topics);
            // After c1 joins, the watcher gets a count of 1. After c2 joins, it gets a count of 2,
            // with c2 as the connection behind the change.
            advisory.publish("testqueue", "c1", AdvisoryService.queueType, AdvisoryService.consumerType, AdvisoryService.addType);
            assertEquals(1, ((AdvisoryInfo) reply()).getCount());
            advisory.publish("testqueue", "c2", AdvisoryService.queueType, AdvisoryService.consumerType, AdvisoryService.addType);
            AdvisoryInfo info = (AdvisoryInfo) reply();
            assertEquals(2, info.getCount());
            assertEquals("c2", info.getConnectionId());

            // A second request on the same queue with the producer role gets its own marker. The
            // next push concerns producers only, so p1 gives a count of 1 regardless of the two
            // consumers.
            request("testqueue", AdvisoryService.queueType, AdvisoryService.producerType, topics);
            advisory.publish("testqueue", "p1", AdvisoryService.queueType, AdvisoryService.producerType, AdvisoryService.addType);
            info = (AdvisoryInfo) reply();
            assertEquals(AdvisoryService.producerType, info.getClientType());
            assertEquals(1, info.getCount());
        } finally {
            kernel.halt();
        }
    }
}
