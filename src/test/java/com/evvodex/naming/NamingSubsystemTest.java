/*
 * Drives the kernel's naming service directly through its queue and topic services, with no client
 * connection. Each request is an ObjectMessage on topic internal.naming whose reply-to is a
 * temporary queue, and each reply is read back from that queue. A fresh engine in a temporary
 * folder is started before every test and halted after it. The tests bind, look up and unbind
 * names, and check that messages the service cannot use do not stop later answers.
 */
package com.evvodex.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.queue.QueueSubsystem;
import app.topic.TopicManager;
import app.visitor.NamedNode;
import app.visitor.NamedProducer;
import app.visitor.NamedTopic;
import com.evvodex.Kernel;
import com.evvodex.ServicesFixture;
import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.TemporaryQueueImpl;
import com.evvodex.jms.TopicDestination;
import java.io.Serializable;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;
import jms.transaction.ConsumerTransaction;
import jms.transaction.ProducerTransaction;
import message.ObjectMessageImpl;
import message.TextMessageImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NamingSubsystemTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    QueueSubsystem queues;
    TopicManager topics;
    String replies;
    Kernel kernel;

    @Before
    public void start() throws Exception {
        kernel = ServicesFixture.startEngine(dir.getRoot());
        queues = (QueueSubsystem) kernel.getService("kernel$queue");
        topics = (TopicManager) kernel.getService("kernel$topic");
        // All replies of a test share this one queue, so each call to reply() takes the next one.
        replies = queues.createTemporaryQueue();
    }

    @After
    public void halt() {
        kernel.halt();
    }

    /** What a client's ContextImpl sends: a request on topic internal.naming, replies to a queue of its own. */
    void request(Serializable request) throws Exception {
        TopicDestination naming = topics.ensureTopic(new TopicDestination("internal.naming"));
        ObjectMessageImpl message = new ObjectMessageImpl();
        message.setJMSDestination(naming);
        message.setJMSReplyTo(new QueueDestination(replies));
        message.setObject(request);
        // The sender writes to the queue named by the topic, and each request is committed at once
        // in its own transaction.
        ProducerTransaction sender = queues.openSender(naming.getQueueName(), null).createSender();
        sender.send(message);
        sender.commit();
    }

    Message reply() throws Exception {
        ConsumerTransaction receiver = queues.openReceiver(replies, null, null).createReceiver(false);
        // Waits up to 5 seconds; callers cast the result straight away, so a missing reply fails
        // the test.
        Message message = receiver.receiveTimeout(5000);
        receiver.commit();
        return message;
    }

    @Test
    public void aQueueIsBoundUnderItsNameAndABoundTemporaryQueueCanBeUnbound() throws Exception {
        request(new NamedTopic("testqueue"));
        assertEquals("testqueue@" + kernel.getHostName(),
                ((QueueDestination) ((ObjectMessage) reply()).getObject()).getQueueName());

        request(new NamedProducer("mine", new TemporaryQueueImpl(replies, null)));
        // The bind is acknowledged with a text message whose text is null.
        assertNull(((TextMessage) reply()).getText());
        request(new NamedTopic("mine"));
        assertEquals(replies, ((QueueDestination) ((ObjectMessage) reply()).getObject()).getQueueName());

        // an unknown name is answered with no object
        request(new NamedNode("mine"));
        // No reply is read between the NamedNode request and this lookup, and the one reply read
        // must be an ObjectMessage with a null object.
        request(new NamedTopic("mine"));
        assertNull(((ObjectMessage) reply()).getObject());
        request(new NamedTopic("testtopic"));
        // Topics come back under their plain name, without a host suffix.
        assertEquals("testtopic", ((TopicDestination) ((ObjectMessage) reply()).getObject()).getTopicName());
    }

    @Test
    public void aMessageThatIsNoNamingRequestDoesNotStopTheAnswers() throws Exception {
        // A plain string goes out as the request object, and below it a text message with no
        // reply-to.
        request("not a naming request");
        TopicDestination naming = topics.ensureTopic(new TopicDestination("internal.naming"));
        TextMessageImpl text = new TextMessageImpl();
        text.setJMSDestination(naming);
        text.setText("hello");
        ProducerTransaction sender = queues.openSender(naming.getQueueName(), null).createSender();
        sender.send(text);
        sender.commit();

        request(new NamedTopic("testqueue"));
        assertEquals("testqueue@" + kernel.getHostName(),
                ((QueueDestination) ((ObjectMessage) reply()).getObject()).getQueueName());
    }
}
