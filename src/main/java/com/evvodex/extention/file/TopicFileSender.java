/*
 * Sends one file over a JMS topic: a header object message, then the bytes as numbered chunk
 * messages, then a wait for acknowledgements. Control messages name a temporary reply topic, and
 * acks are read synchronously from a subscriber on it. doConnect must run first because it builds
 * the session, publisher and reply subscriber the other methods use. doClose tears them down and
 * closes the connection only when this sender created it.
 */
package com.evvodex.extention.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import com.evvodex.extention.file.destination.AckResponseMessage;
import com.evvodex.extention.file.destination.FileCompletionMessage;
import com.evvodex.extention.file.destination.FileHeaderMessage;

/**
 * 主题消息发送者
 */
public class TopicFileSender extends FileSender {
    Topic topic;
    TopicConnectionFactory topicConnectionFactory;
    TopicConnection connection;
    TopicSession session;
    TopicPublisher publisher;
    Topic replyTopic = null;
    TopicSubscriber replySubscriber;
    TopicSubscriber ackSubscriber;
    /**
     * Set by acks in the header phase; null after the wait means no receiver answered.
     */
    private ObjectMessage lastAck = null;
    private int ackCount = 0;
    boolean ownsConnection;

    public TopicFileSender(ConnectionFactory factory, Destination dest) {
        this.topic = (Topic) dest;
        this.topicConnectionFactory = (TopicConnectionFactory) factory;
        ownsConnection = true;
    }

    public TopicFileSender(Connection conn, Destination dest) {
        this.topic = (Topic) dest;
        this.connection = (TopicConnection) conn;
        ownsConnection = false;
    }

    protected int sendHeader() throws FileTransferException, ReceiverNotReadyException, ResponseNumberNotSatisfyException {
        FileHeaderMessage header = new FileHeaderMessage();
        header.setName(this.fileName);
        header.setHost(this.filePath);
        header.setLastActive(this.file.length());
        // lastSize holds the send time in milliseconds and serves as the id that links the header
        // and the completion message.
        this.lastSize = System.currentTimeMillis();
        header.setId(this.lastSize);
        header.setPriority(this.leastResponse);
        try {
            publishControl(header);
            lastAck = null;
            ackCount = 0;
            // The wait stops once leastResponse acks arrive, so the returned count never exceeds
            // leastResponse; with leastResponse 0 or less nothing is received and
            // ReceiverNotReadyException follows.
            receiveAcks(true);

            if (this.lastAck == null)
                throw new ReceiverNotReadyException("Waiting receiver's ack timeout");

            if (ackCount < leastResponse)
                throw new ResponseNumberNotSatisfyException("The number of acks arrived can not reach the least request");

            // A completion message with the same id is published only when more than one response
            // was required.
            if (this.leastResponse > 1) {
                FileCompletionMessage completion = new FileCompletionMessage();
                completion.setId(this.lastSize);
                completion.setName(this.fileName);
                publishControl(completion);
            }
        } catch (JMSException jmsException) {
            throw new FileTransferException(jmsException.getMessage());
        }
        try {
            Thread.sleep(10L);
        } catch (InterruptedException interruptedexception) {
        }
        return this.ackCount;
    }

    private void publishControl(Serializable msg) throws JMSException {
        ObjectMessage msgObject = session.createObjectMessage();
        msgObject.setObject(msg);
        // Receivers reply to this temporary topic, which replySubscriber reads.
        msgObject.setJMSReplyTo(this.replyTopic);
        msgObject.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
        msgObject.setJMSType("FileControl");
        publisher.publish(msgObject);
    }

    private void receiveAcks(boolean headerPhase) throws JMSException {
        ObjectMessage ack = null;
        long now = System.currentTimeMillis();
        long startTime = now;
        long endTime = startTime + this.timeout;
        // 间隔至少1毫秒，receive(0)会无限阻塞
        long interval = Math.max(1L, this.timeout / 10L);
        while (now < endTime && this.ackCount < this.leastResponse) {
            ack = (ObjectMessage) this.replySubscriber.receive(interval);
            if (ack != null) {
                // In the header phase any message counts as an ack; in the content phase only an
                // AckResponseMessage payload counts.
                if (headerPhase) {
                    recordAck(ack);
                } else {
                    recordAckObject(ack);
                }
            }
            now = System.currentTimeMillis();
            // Each wait is a tenth of the time left: with a timeout of 10,000 ms the first wait is
            // 1,000 ms, and 9,000 ms left gives 900 ms.
            interval = Math.max(1L, (endTime - now) / 10L);
        }
    }

    private void recordAck(ObjectMessage ackOM) {
        ackCount++;
        this.lastAck = ackOM;
    }

    private void recordAckObject(ObjectMessage ackOM) {
        try {
            // A payload that is not an AckResponseMessage, or cannot be read, is ignored and not
            // counted.
            AckResponseMessage respondObject = (AckResponseMessage) ackOM.getObject();
            ackCount++;
        } catch (Exception e) {
        }
    }

    protected void sendContent() throws FileTransferException {
        // Block-sized reads pass through a buffer twice the block size into chunks of blockSize
        // bytes, each published as one message.
        BufferedOutputStream out = new BufferedOutputStream(new ChunkedMessageOutputStream(this.session,
                this.publisher, this.blockSize), this.blockSize * 2);

        byte[] bytes = new byte[this.blockSize];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(this.file));
            int n;
            if (listeners.size() == 0)//没有添加任何ProgressListener
            {
                // Both loops stop as soon as closing is set, and the rest of the file is not sent.
                while ((-1 != (n = in.read(bytes))) && (!closing)) {
                    out.write(bytes, 0, n);
                }
            } else {
                //添加了ProgressListener
                ProgressEvent pEvent = new ProgressEvent(this);
                pEvent.setTotal(this.file.length());
                pEvent.setFileName(this.fileName);
                long size = 0;
                int cumSize = 0;
                while ((-1 != (n = in.read(bytes))) && (!closing)) {
                    out.write(bytes, 0, n);
                    size += n;
                    cumSize += n;
                    // For a 250,000-byte file the step is 2,500, so with 1,024-byte blocks an
                    // event follows every third block; files under 100 bytes fire an event after
                    // every block.
                    if (cumSize < this.progressStep)
                        continue;
                    cumSize = 0;
                    pEvent.setTransfered(size);
                    fireProgress(pEvent);
                }  //触发进度
                // A final event reports the total sent, even when the last step was not reached.
                pEvent.setTransfered(size);
                fireProgress(pEvent);
            }

            in.close();
            // flush publishes the tail chunk, then close publishes a separate zero-size message
            // flagged EOF; when closing is set, neither the tail nor the EOF marker is sent.
            if (!closing) {
                out.flush();
                out.close();
            }


        } catch (IOException ex) {

            try {
                if (null != in)
                    in.close();
                out.close();
            } catch (IOException ioException1) {
            }
            throw new FileTransferException(ex.getMessage());
        }
    }

    protected int waitAcks() throws FileTransferException {
        this.ackCount = 0;
        try {
            receiveAcks(false);
        } catch (JMSException jmsException) {
            throw new FileTransferException(jmsException.getMessage());
        }
        return this.ackCount;
    }

    protected void doConnect() throws FileTransferException {
        try {
            if (ownsConnection) {
                connection = topicConnectionFactory.createTopicConnection();
            }
            // Non-transacted session with automatic acknowledgement; it serves both the publisher
            // and the reply subscriber, and JMS allows a session to be used by only one thread at
            // a time.
            session = connection.createTopicSession(false, TopicSession.AUTO_ACKNOWLEDGE);
            publisher = session.createPublisher(this.topic);
            publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

            //create temporary topic
            replyTopic = session.createTemporaryTopic();
            this.replySubscriber = session.createSubscriber(this.replyTopic); //与replyTopic 建立同步订阅
            // Synchronous receives on replySubscriber deliver nothing until the connection is
            // started.
            connection.start();
        } catch (JMSException jmsException) {
            if (ownsConnection && connection != null) {
                try {
                    connection.close();
                } catch (JMSException e) {
                }
            }
            throw new FileTransferException(jmsException.getMessage());
        }
    }

    protected void doClose() throws FileTransferException {
        try {
            publisher.close();
            // The subscriber is closed before the temporary topic is deleted, because JMS refuses
            // to delete a temporary destination that still has consumers.
            this.replySubscriber.close();
            ((TemporaryTopic) replyTopic).delete();
            session.close();
            if (ownsConnection) {
                connection.close();
            }
        } catch (JMSException jmsException) {
            throw new FileTransferException(jmsException.getMessage());
        }
    }
}
