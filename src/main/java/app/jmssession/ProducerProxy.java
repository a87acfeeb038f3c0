/*
 * Acts as the server side of one message producer. Construction counts the producer, opens a queue
 * sender for the destination and publishes an add advisory, and close undoes these and publishes a
 * remove advisory. Messages are sent either at once, each in its own send-and-commit transaction,
 * or into one open transaction that commit or rollback ends. When an alias is given it is the
 * advisory name and the type is topic; otherwise the destination is advertised as a queue.
 */
package app.jmssession;

import javax.jms.InvalidDestinationException;
import javax.jms.Message;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;

import app.queue.QueueException;
import app.queue.QueueSubsystem;
import auth.ConnectionContext;
import com.evvodex.Kernel;
import com.evvodex.advisory.AdvisoryService;
import jms.QueueSenderHandler;
import jms.transaction.ProducerTransaction;

public class ProducerProxy {
  static Logger   log             = Logger.getLogger("service.ProducerProxy");
  int             producerId;
  ConnectionContext session;
  QueueSubsystem        queueService;
  QueueSenderHandler        queueSender;
  ProducerTransaction transaction = null;
  AdvisoryService advisory;

  boolean         stopped         = false;
  boolean         closed          = false;
  String alias;
  String destination;

  ProducerProxy(int id, String destination, ConnectionContext session) throws Exception {
    this(id, destination, session, null);
  }
  ProducerProxy(int id, String destination, ConnectionContext session, String alias) throws Exception {
    this.producerId = id;
    this.session = session;
    this.alias = alias;
    this.destination = destination;
    // The producer is counted before the sender is opened, and both failure paths decrement again,
    // so a rejected destination leaves the count unchanged. A QueueException is rethrown as
    // InvalidDestinationException.
    session.getCounters().incrementProducers(); //当前生产者数目加1

    queueService = (QueueSubsystem) Kernel.getInstance().getService(
        "kernel$queue");
    try {
      queueSender = queueService.openSender(this.destination, session);
    } catch (QueueException ex) {
      session.getCounters().decrementProducers(); //当前生产者数目减1
      throw new InvalidDestinationException(ex.getMessage());
    } catch (Exception ex) {
      session.getCounters().decrementProducers(); //当前生产者数目减1
      throw ex;
    }
    advisory = (AdvisoryService)Kernel.getInstance().getService("kernel$advisory");
    String destName = alias == null?this.destination: alias;
    byte destType = alias == null? AdvisoryService.queueType: AdvisoryService.topicType;
    advisory.publish(destName, session.getClientId(), destType, AdvisoryService.producerType, AdvisoryService.addType);
  }

  private void checkNotClosed() throws Exception {
    if(closed) {
      throw new Exception("Producer has been closed!");
    }
  }

  /**
   * 取出该生产者的标识
   *
   * @return int 生产者标识
   */
  int getProducerId() {
    return this.producerId;
  }

  /**
   * 取出该生产者的目标
   *
   * @return String 生产者目标
   */
  String getDestination() {
    // Reports the queue name held by the sender rather than the destination field.
    return queueSender.getQueueName();
  }

  /**
   * 取出该生产者的发送延迟（客户端据此暂停）
   * @return long 延迟毫秒数
   */
  long getDelay() {
    return queueSender.getDelay();
  }

  /**
   * 设置该生产者停止标志
   */
  void stop() {
    this.stopped = true;
  }

  /**
   * 判断该生产者是否已停止
   *
   * @return boolean 停止标志
   */
  boolean isStopped() {
    return this.stopped;
  }

  boolean hasTransaction() {
    return this.transaction != null;
  }

  void sendNow(Message message) throws Exception {
    checkNotClosed();
    // Each call opens a fresh transaction and commits it, separate from any transaction left open
    // by sendTransacted.
    ProducerTransaction tx = queueSender.createSender();
    tx.send(message);
    tx.commit();
  }

  void sendTransacted(Message message) throws Exception {
    checkNotClosed();
    // The transaction is opened by the first transacted send and reused until commit or rollback
    // sets it back to null.
    if (transaction == null) {
      transaction = queueSender.createSender();
    }
    transaction.send(message);
  }

  void commit() throws Exception {
    checkNotClosed();
    if (transaction != null) {
      transaction.commit();
      transaction = null;
    }
  }

  void rollback() throws Exception {
    checkNotClosed();
    if (transaction != null) {
      transaction.rollback();
      transaction = null;
    }
  }

  public boolean isClosed() {
    return closed;
  }

  void close() {
    if (log.isDebugEnabled()) {
      log.debug("ProducerProxy being closed");
    }
    if(closed)
      return;
    closed = true;

    // An open transaction is rolled back on close. Its errors are ignored, so the sender is still
    // closed, the count is decremented and the remove advisory is published.
    if (transaction != null) {
      try {
        transaction.rollback();
      } catch (Exception e) {
      }
    }
    try {
      queueSender.close();
    } catch (Exception ex) {
        if (log.isEnabledFor(Priority.WARN)) {
          log.warn(new StringBuffer().append("close queueSender exception:").append(ex.
              toString()).toString());
        }
      }
    transaction = null;
    queueSender = null;
    session.getCounters().decrementProducers(); //当前生产者数目减1
    String destName = alias == null?destination: alias;
    byte destType = alias == null? AdvisoryService.queueType: AdvisoryService.topicType;
    advisory.publish(destName, session.getClientId(), destType, AdvisoryService.producerType, AdvisoryService.removeType);
  }
}
