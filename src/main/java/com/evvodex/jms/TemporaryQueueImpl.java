package com.evvodex.jms;

import protocol.DeleteDestinationRequest;

import javax.jms.JMSException;
import javax.jms.TemporaryQueue;

import dispatch.AckMessage;
import dispatch.RequestChannel;

/**
 *  TemporaryQueue is a unique Queue object created for the duration of a connection.
 *  Inherited from QueueDestination.<BR><BR>
 */

public class TemporaryQueueImpl
    extends QueueDestination
    implements TemporaryQueue { 

    /**
     * transient, so a deserialized copy has a null connection and delete on it throws without
     * contacting the server.
     */
    transient RequestChannel connection;

    public TemporaryQueueImpl(String queueName, RequestChannel conn) {
        super(queueName);
        this.connection = conn;
    }


  /**
   * Returns the type of destination.
   */

  public int getType() 
  { 
    // This differs from the temporary topic's type, which is 2.
    return 3;
  }

  /**
   * Delete the destination.
   */

  public void delete()throws JMSException
  {
      // Without a connection the server is never contacted.
      if (connection == null)
          throw new JMSException("Cannot delete!");
      else
      {
          AckMessage resp = null;
          try
          {
              // contact the server
              resp = connection.sendRequest(new
                  DeleteDestinationRequest(this.getQueueName()));
          }
          catch (Exception ex)
          {
              throw new JMSException(ex.toString());
          }
          // A server-side refusal surfaces as a JMSException carrying the server's error text.
          if (resp.isSuccess() == false)
          {
              throw new JMSException(resp.getError().toString());
          }
      }
  }
}
