/*
 * Runs as a long-lived pool task that forwards topic advisories. It takes Object[] commands
 * through the inherited take() and dispatches them by the Integer code in slot 0. Add opens a
 * queue sender on a parent topic and stores it under a topic name, remove closes it, send wraps a
 * TopicInfo for one topic and broadcast does so for every stored topic. The handlers and closeAll
 * all lock this object, so cancel from another thread cannot interleave with a command while it is
 * applied to topics.
 */
package app.topic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.ObjectMessage;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import app.core.AbstractTopic;
import app.queue.QueueSubsystem;
import app.threadpool.Task;
import com.evvodex.Kernel;
import com.evvodex.jms.QueueDestination;
import message.ObjectMessageImpl;
import jms.QueueSenderHandler;
import jms.transaction.ProducerTransaction;

public class AdvisoryTopic extends AbstractTopic implements Task
{
    static final Integer OP_ADD   = new Integer(0);
    static final Integer OP_REMOVE = new Integer(1);
    static final Integer OP_SEND   = new Integer(2);
    static final Integer OP_BROADCAST = new Integer(3);
    static final Integer OP_CLOSE = new Integer(4);

    static final int ADD_CODE = 0;
    static final int REMOVE_CODE = 1;
    static final int SEND_CODE = 2;
    static final int BROADCAST_CODE = 3;
    static final int CLOSE_CODE = 4;

    static Logger log = Logger.getLogger("topic.adv");
    QueueSubsystem queue;
    /**
     * Maps each topic name to its open sender; an entry is dropped and closed when a send through
     * it fails.
     */
    HashMap topics = new HashMap();

    AdvisoryTopic()
    {
        super();
        queue = (QueueSubsystem)Kernel.getInstance().getService("kernel$queue");
    }

    public boolean shouldRun()
    {
        return true;
    }

    public boolean isLongRunning()
    {
        return true;
    }

    public String getPoolName()
    {
        return "TopicPOOL";
    }

    public String getDescription()
    {
        return toString();
    }

    /**
     * closeAll takes the same lock as the handlers, so it waits for any command in progress before
     * closing the senders.
     */
    public void cancel()
    {
        stop();
        closeAll();
    }

    /**
     * cmd[1] is the key and cmd[2] the parent topic the sender opens on. A repeated add for a
     * known name is ignored even if its parent differs. On failure only a warning is logged and
     * nothing is stored, so a later add can retry.
     */
    private synchronized void handleAdd(Object[] cmd)
    {
        String topicName = (String)cmd[1];
        String parentTopic = (String)cmd[2];

        QueueSenderHandler sender = (QueueSenderHandler)topics.get(topicName);
        if (sender == null)
        {
            try
            {
                sender = queue.openSender(parentTopic, null);
                topics.put(topicName, sender);
            }
            catch (Exception e)
            {
                if (log.isEnabledFor(Priority.WARN))
                    log.warn("Exception:" + e.getMessage());
            }
        }
    }

    private synchronized void handleRemove(Object[] cmd)
    {
        String topic = (String)cmd[1];
        QueueSenderHandler sender = (QueueSenderHandler)topics.remove(topic);
        if (sender != null)
        {
            try
            {
               sender.close(); //may throw

            }
            catch (Exception e)
            {
                if (log.isEnabledFor(Priority.WARN))
                    log.warn("Exception:" + e.getMessage());
            }
        }
    }

    /**
     * Unknown topics are skipped silently. Any failure while building or sending removes and
     * closes that topic's sender, so later sends to it are dropped until it is added again.
     */
    private synchronized void handleSend(Object[] cmd)
    {
        String topic = (String)cmd[1];
        TopicInfo info = (TopicInfo)cmd[2];

        QueueSenderHandler sender = (QueueSenderHandler)topics.get(topic);

        if (sender != null)
        {
          ObjectMessageImpl msg = new ObjectMessageImpl();
          try
          {
            msg.setObject(info); // may throw
            sendAdvisory(topic, sender, msg);
          }
          catch (Exception e)
          {
              topics.remove(topic);
              try
              {
                sender.close();
              }
              catch (Exception e2)
              {}
          }
        }
    }

    /**
     * A failing topic is removed through the iterator, which keeps the entry-set iteration valid,
     * and its sender is closed. The remaining topics still receive the advisory.
     */
    private synchronized void handleBroadcast(Object[] cmd)
    {
        TopicInfo info = (TopicInfo)cmd[1];

        for (Iterator it = topics.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry en = (Map.Entry)it.next();
            String topic = (String)en.getKey();
            QueueSenderHandler sender = (QueueSenderHandler)en.getValue();

            ObjectMessageImpl msg = new ObjectMessageImpl();
            try
            {
                msg.setObject(info); // may throw
                sendAdvisory(topic, sender, msg);
            }
            catch (Exception e)
            {
                  it.remove();
                  try
                  {
                    sender.close();
                  }
                  catch (Exception e2)
                  {}
             }
        }
    }

    /**
     * The message gets the top JMS priority 9, is non-persistent and is addressed to internal$tpc@
     * plus the topic. It goes out in its own producer transaction, which is committed at once;
     * exceptions reach the caller.
     */
    private void sendAdvisory(String topic, QueueSenderHandler sender, javax.jms.ObjectMessage msg)
                    throws Exception
    {
        msg.setJMSPriority(9);
        msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        QueueDestination des = new QueueDestination("internal$tpc@" + topic);
        msg.setJMSDestination(des);
        ProducerTransaction pt =  sender.createSender();
        pt.send(msg);
        pt.commit();
    }

    private synchronized void closeAll()
    {
        for (Iterator it = topics.entrySet().iterator(); it.hasNext();)
        {
            Map.Entry en = (Map.Entry)it.next();
            QueueSenderHandler sender = (QueueSenderHandler)en.getValue();
            try
            {
              sender.close();
            }
            catch (Exception e2)
            {}
        }
        topics.clear();
    }

    public void run()
    {
        while (true)
        {
            // A null command ends the loop just as CLOSE_CODE does. Any other unknown code matches
            // no case and is ignored.
            Object[] cmd = (Object[])take();
            if (cmd == null)
                break;
            switch (((Integer)cmd[0]).intValue())
            {
              case ADD_CODE:
                handleAdd(cmd);
                break;
              case REMOVE_CODE:
                handleRemove(cmd);
                break;
              case SEND_CODE:
                handleSend(cmd);
                break;
              case BROADCAST_CODE:
                handleBroadcast(cmd);
                break;
              // Returns rather than breaks, so no command after a close is processed.
              case CLOSE_CODE:
                closeAll();
                return;
            }
        }
    }

    public String toString()
    {
        return "topic subsystem adv";
    }
}
