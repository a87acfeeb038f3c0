/*
 * Republishes messages read from a stream to the root queue of their topic. Each flush reads one
 * serialized message from the stream given to setInput and strips two internal properties. It then
 * sends the message through a sender cached per root topic name; a sender is opened only for
 * topics the TopicManager defines. After each send it sleeps for the sender's delay. close closes
 * the cached senders and turns later flushes into no-ops.
 */
package app.topic;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import com.evvodex.Kernel;
import com.evvodex.jms.TopicDestination;
import connection.Flusher;
import message.JmsMessage;
import app.queue.QueueSubsystem;
import jms.QueueSenderHandler;
import jms.transaction.ProducerTransaction;

public class MulticastReader implements Flusher
{
  static Logger log = Logger.getLogger("net.multicastreader");
  TopicManager router;
  QueueSubsystem queue;
  HashMap topics = new HashMap();
  boolean closed = false;
  InputStream input;

  MulticastReader(TopicManager router)
  {
    this.router = router;
    queue = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
  }

  /**
   * Returns null for topics the router does not define, so flush drops their messages. Senders are
   * cached by root name, so all subtopics of a root share one sender.
   */
  private QueueSenderHandler lookupTopic(TopicDestination des) throws Exception
  {
    String topicName = des.getTopicName();
    String name = TopicManager.rootName(topicName);
    QueueSenderHandler sender = (QueueSenderHandler)topics.get(name);
    if (sender == null)
    {
      if (router.isTopicDefined(topicName))
      {
        sender = queue.openSender(name, null);
        topics.put(name, sender);
      }
    }
    return sender;
  }

  public synchronized void flush() throws IOException
  {
    if (closed)
      return;

    DataInputStream dis = new DataInputStream(input);
    // The stream carries an int type code followed by the body. Read errors here propagate as
    // IOException unchanged, while later failures are wrapped below.
    int msgType = dis.readInt();
    JmsMessage msg = JmsMessage.create(msgType);
    msg.readFrom(dis);
    try
    {
      msg.removeProperty("JMS_ILINK_SWAPID");
      msg.removeProperty("JMS_ILINK_ASID");
      QueueSenderHandler sender = lookupTopic((TopicDestination)msg.getJMSDestination());
      if (sender != null)
      {
        ProducerTransaction transaction = sender.createSender();
        // RootTopic.enqueueMessage passes this flag to deliverTo, which then skips suspended
        // subscribers.
        msg.setInFlush(true);
        transaction.send(msg);
        transaction.commit();

        long delay = sender.getDelay();
        if (delay > 0)
          try { Thread.sleep(delay); } catch (Exception e) {};
      }
    }
    catch (Exception e)
    {
      throw new IOException(e.toString());
    }
  }

  public void setInput(InputStream input)
  {
    this.input = input;
  }

  synchronized void close()
  {
    closed = true;
    for (Iterator it = topics.entrySet().iterator(); it.hasNext();)
    {
      Map.Entry en = (Map.Entry)it.next();
      QueueSenderHandler sender = (QueueSenderHandler)en.getValue();
      try { sender.close(); } catch (Exception e) {};
    }
    topics.clear();
  }
}
