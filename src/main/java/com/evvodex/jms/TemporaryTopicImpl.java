package com.evvodex.jms;

import protocol.DeleteDestinationRequest;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

import dispatch.AckMessage;
import dispatch.RequestChannel;

/**
 *  TemporaryTopic is a unique Topic object created for the duration of a 
 *  connection. Inherited from TopicDestination.<BR><BR>
 *
 */

public class TemporaryTopicImpl extends TopicDestination
     implements TemporaryTopic{

  /**
   * transient, so a deserialized copy has a null connection and delete on it always throws.
   */
  transient RequestChannel connection;
  
  public TemporaryTopicImpl(String queueName, RequestChannel conn)
  {
    // The name is passed for both superclass arguments.
    super(queueName, queueName);
    this.connection = conn;
  }

  /**
   * This leaves connection null, so delete on such an instance always throws.
   */
  protected TemporaryTopicImpl()
  {
    this.connection = null;
  }
  
  /**
   * Returns the type of destination.
   */
  public int getType() 
  { 
    // This differs from the temporary queue's type, which is 3.
    return 2;     
  }

  /**
   * Delete the destination.
   *
   */
  public void delete() throws JMSException
  {
	if (connection == null)
       throw new JMSException("Cannot delete; object is null!");
	else
	{
		AckMessage resp = null;
	    try
	    {
	        // contact the server
	        resp = connection.sendRequest(new DeleteDestinationRequest(this.getQueueName()));
	    }
	    catch (Exception ex)
	    {
	        throw new JMSException(ex.toString());
	    }
	    if (resp.isSuccess() == false)
	    {
	        throw new JMSException(resp.getError().toString());
	    }
	}
  }
}
