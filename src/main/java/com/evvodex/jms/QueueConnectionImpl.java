/*
 * Opens queue sessions on this connection. It sends a CreateSessionRequest over the inherited
 * transport and wraps the returned session id in a QueueSessionImpl. That session shares the
 * connection's transport and local address. It is then registered as a sink and added to the
 * connection before it is returned. Both connection-consumer factories always throw.
 */
package com.evvodex.jms;

import java.net.Socket;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;

import protocol.CreateSessionRequest;
import protocol.CreateSessionResponse;

/**
 *
 * Implements the QueueConnection interface of the JMS API. <BR><BR>
 *
 * It may create queue sessions. <BR><BR>
 */

public class QueueConnectionImpl
    extends ConnectionImpl
    implements QueueConnection {

  protected  QueueConnectionImpl(String name, String password, Socket sock) throws JMSException
  {
    super(name, password, sock);
  }

  /**
   * Creates a queue session
   *
   * <DD>transacted (<code>boolean</code>) = Indicates whether the session is transacted<BR><BR>
   *
   * <DD>acknowledgeMode (<code>int</code>) = Indicates whether the consumer or the client will acknowledge
   * any messages it receives.
   */

  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode) throws JMSException
  {
    checkNotClosed();
    QueueSessionImpl sess = null;
    CreateSessionResponse resp = null;
    try
    {
        // contact the server
        resp = (CreateSessionResponse)(super.transport.sendRequest(
            new CreateSessionRequest(transacted, acknowledgeMode)));
    }
    catch (Exception ex)
    {
        // Any failure while sending, including a wrong response type in the cast, is rethrown as a
        // JMSException carrying the cause's text.
        throw new JMSException(ex.toString());
    }
    if (resp.isSuccess() == true)
    {
        int sessId = resp.getSessionId();
        sess = new  QueueSessionImpl(this, transacted, acknowledgeMode, sessId, super.transport, super.localAddress);

        // The session's selector is set to this connection's user name.
        sess.setSelector(this.getUserName());

        // registerSink returns an index that the session keeps as its ack index, so registration
        // has to happen before the session is handed out.
        int idx = registerSink(sess);
        sess.setAckIndex(idx);

        addSession(sess);

        return sess;
    }
    else
    {
        // When the server refuses, its error text becomes the JMSException message and no session
        // is registered.
        throw new JMSException(resp.getError().toString());
    }

  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
      // The closed check runs first, so a closed connection reports that it is closed rather than
      // that this call is unsupported.
      this.checkNotClosed();
      throw new JMSException("createConnectionConsumer is not supported !");
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String subscriptionName, String messageSelector, ServerSessionPool sessionPool, int maxMessages) throws JMSException
  {
      throw new javax.jms.IllegalStateException("Queue connection does not supported this operation!");
  }

}
