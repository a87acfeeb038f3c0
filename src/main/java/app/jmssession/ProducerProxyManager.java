/*
 * Serves one connection's producer requests and sends the reply for each. It creates or reuses a
 * ProducerProxy for each destination queue name and records it in two places: a map keyed by that
 * name, and a slot list whose index is given to the client as the producer id. Creating and
 * closing a producer also adds or removes a child entity named producer plus the id under the
 * given parent. In non-pooled mode sendMessage writes and commits each message itself, while
 * deliverMessage only writes. pruneProducers commits pending writes and flushAll rolls them back,
 * and both sweeps drop stopped producers.
 */
package app.jmssession;

import app.core.NullTrackingList;
import app.kernel.Attribute2;
import app.kernel.Entity;
import protocol.CloseProducerRequest;
import protocol.CloseProducerResponse;
import protocol.CreatePublisherResponse;
import protocol.CreateSenderRequest;
import protocol.CreateSenderResponse;
import protocol.RoutingEnvelope;
import protocol.SendMessageResponse;
import protocol.CreatePublisherRequest;

import com.evvodex.jms.QueueDestination;
import com.evvodex.jms.SerializableDestination;
import com.evvodex.jms.TopicDestination;

import message.JmsMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

import org.apache.log4j.Logger;

public class ProducerProxyManager
{
  static Logger logger;

  /**
   * Maps queue name to ProducerProxy. Its lock also guards producerSlots in getProducer,
   * removeProducer and the sweeps.
   */
  final HashMap producers;

  app.queue.QueueSubsystem queueManager;

  app.topic.TopicManager topicManager;

  auth.AuthManager securityManager;

  /**
   * The index is the producer id sent to clients; closed ids are set back to null.
   */
  NullTrackingList producerSlots;

  auth.ConnectionContext server;

  /**
   * Chooses between stopping a producer and closing it outright on close, and between committing
   * each message in sendMessage and skipping the write there.
   */
  boolean pooled;

  ProducerProxyManager(auth.ConnectionContext context, boolean pooled)
  {
    this.producers = new HashMap();
    this.producerSlots = new NullTrackingList();
    this.server = context;
    this.pooled = pooled;
    this.queueManager = ((app.queue.QueueSubsystem)com.evvodex.Kernel.getInstance().getService("kernel$queue"));

    this.topicManager = ((app.topic.TopicManager)com.evvodex.Kernel.getInstance().getService("kernel$topic"));

    this.securityManager = ((auth.AuthManager)com.evvodex.Kernel.getInstance().getService("kernel$security"));
  }

  private ProducerProxy getProducer(Destination destination)
    throws Exception
  {
    ProducerProxy producer = null;
    String queueName = null;
    String topicName = null;
    // Type 1 goes through ensureTopic, which supplies both names. Type 2 reads the topic name and
    // then falls into type 3 for the queue name.
    switch (((SerializableDestination)destination).getType()) {
    case 0:
      queueName = ((QueueDestination)destination).getQueueName();

      break;
    case 1:
      TopicDestination topicDestination = this.topicManager.ensureTopic((TopicDestination)destination);

      queueName = topicDestination.getQueueName();
      topicName = topicDestination.getTopicName();
      break;
    case 2:
      topicName = ((TopicDestination)destination).getTopicName();
      // falls through: the queue name is read as well
    case 3:
      queueName = ((QueueDestination)destination).getQueueName();
    }

    // producers are shared per queue name; a closed one is replaced by a fresh proxy
    synchronized (this.producers) {
      producer = (ProducerProxy)this.producers.get(queueName);
      if ((producer == null) || (producer.isClosed()))
      {
        // A slot is reserved first so its index can become the new proxy's id, and it is filled
        // once the proxy exists.
        int slot = this.producerSlots.addFillingNull(null);

        producer = new ProducerProxy(slot, queueName, this.server, topicName);

        this.producers.put(queueName, producer);
        this.producerSlots.set(slot, producer);
      }
    }
    return producer;
  }

  void createTopicProducer(CreatePublisherRequest request, Entity parent)
  {
    CreatePublisherResponse response = (CreatePublisherResponse)request.getResponse();
    TopicDestination topicDestination = request.getTopic();

    try
    {
      // Type 2 topics skip the publish permission check; every other topic type must pass
      // checkPublish for the session.
      if (topicDestination.getType() != 2) {
        this.securityManager.checkPublish(topicDestination.getTopicName(), this.server.getSession());
      }

      ProducerProxy producer = getProducer(topicDestination);
      response.setProducerId(producer.getProducerId());

      response.setSuccess(true);
    } catch (Exception e) {
      response.setSuccess(false);
      // Non-JMS failures are wrapped, so the client always receives a JMSException.
      response.setException(e instanceof JMSException ? (JMSException)e : new JMSException(e.toString()));
    }

    // The registry entity is added only on success. An error while adding it is printed, and the
    // success reply is still sent.
    if (response.isSuccess())
    {
      try
      {
        int producerId = response.getProducerId();
        // Both entity arguments use the same name. For example, id 5 gives producer5, which
        // closeProducer later removes by that name.
        Entity entity = new Entity(new StringBuffer().append("producer").append(producerId).toString(), new StringBuffer().append("producer").append(producerId).toString());

        parent.addChild(entity);

        Attribute2 destinationAttribute = new Attribute2("destination");
        entity.addProperty(destinationAttribute.getName(), destinationAttribute);
        destinationAttribute.setType(String.class);

        destinationAttribute.setDescription("目标主题");
        destinationAttribute.setValue(topicDestination.toString());

        Attribute2 typeAttribute = new Attribute2("type");
        entity.addProperty(typeAttribute.getName(), typeAttribute);
        typeAttribute.setType(String.class);

        typeAttribute.setDescription("客户类型");
        typeAttribute.setValue("publisher");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

    }

    response.send();
  }

  void createQueueProducer(CreateSenderRequest request, Entity parent)
  {
    CreateSenderResponse response = (CreateSenderResponse)request.getResponse();
    QueueDestination queueDestination = request.getQueue();

    try
    {
      // Unlike createTopicProducer, no permission check is made for senders.
      ProducerProxy producer = getProducer(queueDestination);
      response.setProducerId(producer.getProducerId());

      response.setSuccess(true);
    } catch (Exception e) {
      response.setSuccess(false);
      response.setException(e instanceof JMSException ? (JMSException)e : new JMSException(e.toString()));
    }

    if (response.isSuccess())
    {
      try
      {
        int producerId = response.getProducerId();
        Entity entity = new Entity(new StringBuffer().append("producer").append(producerId).toString(), new StringBuffer().append("producer").append(producerId).toString());

        parent.addChild(entity);

        Attribute2 destinationAttribute = new Attribute2("destination");
        entity.addProperty(destinationAttribute.getName(), destinationAttribute);
        destinationAttribute.setType(String.class);

        destinationAttribute.setDescription("目标队列");
        destinationAttribute.setValue(queueDestination.toString());

        Attribute2 typeAttribute = new Attribute2("type");
        entity.addProperty(typeAttribute.getName(), typeAttribute);
        typeAttribute.setType(String.class);

        typeAttribute.setDescription("客户类型");
        typeAttribute.setValue("sender");
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

    }

    response.send();
  }

  private void removeProducer(int slot, ProducerProxy producer)
  {
    synchronized (this.producers) {
      this.producers.remove(producer.getDestination());

      this.producerSlots.set(slot, null);

      producer.close();
    }
  }

  void closeProducer(CloseProducerRequest request, Entity parent)
  {
    // The id is used directly as a slot index. Pooled mode only stops the proxy, leaving its
    // removal to the next pruneProducers or flushAll sweep.
    ProducerProxy producer = (ProducerProxy)this.producerSlots.get(request.getProducerId());

    if (this.pooled) {
      producer.stop();
    }
    else {
      removeProducer(request.getProducerId(), producer);
    }

    // The entity is removed in both modes, so a stopped pooled proxy no longer appears under
    // parent.
    parent.removeChild(new StringBuffer().append("producer").append(request.getProducerId()).toString());

    CloseProducerResponse response = (CloseProducerResponse)request.getResponse();
    response.setSuccess(true);
    response.send();
  }

  void sendMessage(RoutingEnvelope envelope)
  {
    SendMessageResponse response = (SendMessageResponse)envelope.getResponse();
    JmsMessage message = envelope.getMessage();
    int producerId = envelope.getProducerId();

    ProducerProxy producer = null;
    try
    {
      // -1 means no producer slot was given, so the message's destination picks one
      if (producerId == -1)
        producer = getProducer(message.getJMSDestination());
      else {
        synchronized (this) {
          producer = (ProducerProxy)this.producerSlots.get(producerId);
        }
      }

      if (!this.pooled) {
        synchronized (this) {
          // The write and the commit run together under this object's lock. The delay in the reply
          // is read from the proxy after the commit.
          producer.sendTransacted(message);
          producer.commit();
        }

        response.setDelay(producer.getDelay());
      }

      response.setSuccess(true);
    }
    catch (Exception e)
    {
      // In non-pooled mode the open transaction is rolled back. A rollback error is ignored so
      // that the original exception is the one reported.
      try
      {
        if ((!this.pooled) && (producer != null)) {
          producer.rollback();
        }
      }
      catch (Exception rollbackException) {
      }
      response.setSuccess(false);
      response.setException(e instanceof JMSException ? (JMSException)e : new JMSException(e.toString()));
    }

    response.send();
  }

  void deliverMessage(int producerId, Message message)
    throws Exception
  {
    ProducerProxy producer = null;

    if (producerId == -1)
      producer = getProducer(message.getJMSDestination());
    else {
      producer = (ProducerProxy)this.producerSlots.get(producerId);
    }

    // No commit is made here; the write stays pending until something else commits or rolls it
    // back.
    producer.sendTransacted(message);
  }

  long pruneProducers()
    throws Exception
  {
    ProducerProxy producer = null;
    // The result starts at 0, so with no producers it returns 0. For example, delays of 20 and 50
    // give 50.
    long latest = 0L;

    synchronized (this.producers) {
      Iterator iterator = this.producers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        producer = (ProducerProxy)entry.getValue();

        // Each producer is committed before the stopped check, so a stopped producer's pending
        // writes are committed before it is closed.
        producer.commit();

        latest = Math.max(latest, producer.getDelay());

        if (producer.isStopped()) {
          iterator.remove();
          this.producerSlots.set(producer.getProducerId(), null);
          producer.close();
        }
      }
    }

    return latest;
  }

  void flushAll()
    throws Exception
  {
    ProducerProxy producer = null;

    synchronized (this.producers) {
      Iterator iterator = this.producers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        producer = (ProducerProxy)entry.getValue();

        // Same sweep as pruneProducers, except that pending writes are discarded instead of
        // committed.
        producer.rollback();

        if (producer.isStopped()) {
          iterator.remove();
          this.producerSlots.set(producer.getProducerId(), null);
          producer.close();
        }
      }
    }
  }

  void close()
  {
    if (logger.isDebugEnabled()) {
      logger.debug("ProducerProxyManager being closed");
    }

    synchronized (this.producers) {
      Iterator iterator = this.producers.entrySet().iterator();
      while (iterator.hasNext()) {
        Map.Entry entry = (Map.Entry)iterator.next();
        ProducerProxy producer = (ProducerProxy)entry.getValue();

        try
        {
          // close runs even if rollback throws. Either failure is logged, and the loop moves on to
          // the next producer.
          try {
            producer.rollback();
          } finally {
            producer.close();
          }
        }
        catch (Exception e)
        {
          logger.warn("error while closing producer", e);
        }
      }

      // Both structures are emptied after the loop, so ids issued earlier no longer resolve to a
      // producer.
      this.producers.clear();
      this.producerSlots.clear();
    }
  }

  static
  {
    logger = Logger.getLogger("service.ProducerProxyMan");
  }
}
