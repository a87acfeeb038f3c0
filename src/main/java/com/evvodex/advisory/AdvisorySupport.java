package com.evvodex.advisory;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;

public class AdvisorySupport
    {

    public static byte TOPIC_TYPE = 1;	// destination type = TOPIC
	public static byte QUEUE_TYPE = 0;	// destination type = QUEUE
	public static byte CONSUMER_TYPE = 1;	// client type = consumer
	public static byte PRODUCER_TYPE = 0;	// client type = producer
	public static byte ADD_TYPE = 1;	// action = add
	public static byte REMOVE_TYPE = 0;
        public static byte CONSUMER_PRODUCER_TYPE = 2;

	/**
	 * Get advisory topic for consumers on a destination
	 *
	 * @param conn the TopicConnection to MQ Server
	 * @param dest the Destination to be observed
	 * @return a Topic for listening for consumers on <code>dest</code> destination
	 */
    public static Topic getConsumerAdvisoryTopic(TopicConnection conn, Destination dest, long timeout)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,timeout,CONSUMER_TYPE);
    }

    public static Topic getConsumerAdvisoryTopic(TopicConnection conn, Destination dest)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,0,CONSUMER_TYPE);
    }

	/**
	 * Get advisory topic for producers on a destination
	 *
	 * @param conn the TopicConnection to MQ Server
	 * @param dest the Destination to be observed
	 * @return a Topic for listening for Producers on <code>dest</code> destination
	 */
    public static Topic getProducerAdvisoryTopic(TopicConnection conn, Destination dest, long timeout)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,timeout,PRODUCER_TYPE);
    }

    public static Topic getProducerAdvisoryTopic(TopicConnection conn, Destination dest)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,0,PRODUCER_TYPE);
    }


	/**
	 * Get advisory topic for consumers on a destination
	 *
	 * @param conn the Connection to MQ Server
	 * @param dest the Destination to be observed
	 * @return a Topic for listening for consumers on <code>dest</code> destination
	 */
    public static Topic getConsumerAdvisoryTopic(Connection conn, Destination dest, long timeout)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,timeout,CONSUMER_TYPE);
    }

    public static Topic getConsumerAdvisoryTopic(Connection conn, Destination dest)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,0,CONSUMER_TYPE);
    }

	/**
	 * Get advisory topic for producers on a destination
	 *
	 * @param conn the Connection to MQ Server
	 * @param dest the Destination to be observed
	 * @return a Topic for listening for producers on <code>dest</code> destination
	 */
    public static Topic getProducerAdvisoryTopic(Connection conn, Destination dest, long timeout)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,timeout,PRODUCER_TYPE);
    }

    public static Topic getProducerAdvisoryTopic(Connection conn, Destination dest)
			throws AdvisoryException{
            return createAdvisoryTopic(conn,dest,0,PRODUCER_TYPE);
    }


	/**
	 * Release an advisory topic. The topic must be a temporary topic; it is deleted.
	 *
	 * @param topic the Topic to be released
	 */
    public static void releaseAdvisoryTopic(Topic topic) throws AdvisoryException{
        try{
            String topicName = topic.getTopicName();
            if(!(topic instanceof javax.jms.TemporaryTopic))
                throw new AdvisoryException(topicName+"is not a advisory topic");
            ((javax.jms.TemporaryTopic)topic).delete();
        }catch(JMSException e){
            throw new AdvisoryException(e.getMessage());
        }
    }

    private static Topic  createAdvisoryTopic(Connection conn,
					Destination destination, long timeout,byte type)throws AdvisoryException{
			if (conn == null)
				throw new AdvisoryException("Topic connection cannot be null");
			if (destination == null)
				throw new AdvisoryException("destination cannot be null");

			boolean timedout = false;
			javax.jms.ObjectMessage replyMessage = null;


			Session session = null;
			TemporaryTopic responseTopic = null;

			try {

				session = conn.createSession(false,
						0);

				
				MessageProducer requestProducer = session
						.createProducer(new com.evvodex.jms.TopicDestination("ilink.advisory"));
				responseTopic = session.createTemporaryTopic();

				MessageConsumer responseConsumer = session.createConsumer(responseTopic);

				conn.start();

				byte cType = ((destination instanceof Topic) ? TOPIC_TYPE : QUEUE_TYPE);
				String destinationName = (destination instanceof Topic) ? ((Topic) destination)
						.getTopicName()
						: ((Queue) destination).getQueueName();

				javax.jms.ObjectMessage request = session.createObjectMessage();
				request.setObject(new com.evvodex.advisory.protocol.AdvisoryHeader(destinationName,cType,type));
				request.setJMSReplyTo(responseTopic);
				request.setJMSDeliveryMode(javax.jms.DeliveryMode.NON_PERSISTENT);
				requestProducer.send(request,javax.jms.DeliveryMode.NON_PERSISTENT,9,0);
				if (timeout > 0)
					replyMessage = (javax.jms.ObjectMessage) responseConsumer
							.receive(timeout);
				else
					replyMessage = (javax.jms.ObjectMessage) responseConsumer
							.receive();
				if (replyMessage != null){
					com.evvodex.advisory.protocol.AdvisoryMarker marker = (com.evvodex.advisory.protocol.AdvisoryMarker) replyMessage.getObject();
                                }
				else
					timedout = true;
				responseConsumer.close();
				requestProducer.close();
				session.close();
			} catch(Exception e){
                            try{
                                if(responseTopic != null)
                                    responseTopic.delete();
                                if(session != null)
                                    session.close();
                            }catch(javax.jms.JMSException e1){}

                            throw new AdvisoryException(e.getMessage());
                        }

			if (timedout){
                            if(responseTopic != null)
                                try{
                                    responseTopic.delete();
                                }catch(JMSException e){}
                            throw new AdvisoryException("Advisory response timeout!");
                        }
			return responseTopic;
        }


}
