/*
 * Buffers written bytes into a JMS BytesMessage and sends it through the given QueueSender as one
 * chunk. A chunk is sent when it reaches bufferSize bytes and another byte arrives, or on flush or
 * close. Each sent message is non-persistent and carries its byte count and a sequence number
 * under property names from ChunkedMessageOutputStream. The optional properties table is copied
 * onto chunk 0 only. close marks the last message with the EOF property, creating an empty message
 * if needed, so an end marker is sent even when nothing is pending.
 */
package com.evvodex.extention.file;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

/**
 *
 * <p>Java文件传送协议框架</p>
 */
public class BytesMessageOutputStream extends OutputStream {
    /**
     * Read by the field initializer of bufferSize, so changing this non-final static value affects
     * only streams constructed afterwards.
     */
    public static int DEFAULT_BUFFER_SIZE = 1024;

    private QueueSession session;
    private QueueSender sender;
    Hashtable properties;
    /**
     * Message being filled. It is null from a send until the next write or close creates a new
     * one.
     */
    BytesMessage message;
    int bufferSize = DEFAULT_BUFFER_SIZE;
    /**
     * Bytes in the current message. It is reset to 0 after each send and becomes the SIZE
     * property.
     */
    int pendingBytes = 0;
    /**
     * Sequence number of the next chunk, starting at 0. While it is 0, flush also copies the extra
     * properties onto the message.
     */
    int chunkIndex = 0;

    /**
     * Create stream using default buffer size.
     *
     * @param session 队列会话
     * @param sender 队列发送者
     */
    public BytesMessageOutputStream(
            QueueSession session,
            QueueSender sender) {
        this.session = session;
        this.sender = sender;
    }

    /**
     * Create stream using custom buffer size.
     *
     * @param session 队列会话
     * @param sender 队列发送者
     * @param bufferSize Marshaller buffer size.
     */
    public BytesMessageOutputStream(
            QueueSession session,
            QueueSender sender,
            int bufferSize) {
        this.session = session;
        this.sender = sender;
        this.bufferSize = bufferSize;
    }

    /**
     * Create stream using custom buffer size.
     *
     * @param session 队列会话
     * @param sender 队列发送者
     * @param properties Properties to be applied to messages
     * @param bufferSize Marshaller buffer size.
     */
    public BytesMessageOutputStream(
            QueueSession session,
            QueueSender sender,
            Hashtable properties,
            int bufferSize) {
        this.session = session;
        this.sender = sender;
        this.properties = properties;
        this.bufferSize = bufferSize;
    }

    /**
     * 设置缓冲区的长度
     * @param bufferSize int
     */
    public void setBufferSize(int bufferSize) {
        // Compared with pendingBytes before each byte, so a smaller value set mid-stream makes the
        // next write send what has already been buffered.
        this.bufferSize = bufferSize;
    }

    /**
     * 返回缓冲区的大小
     * @return int
     */
    public int getBufferSize() {
        return bufferSize;
    }

    /**
     * 创建简单存储消息
     * @throws javax.jms.JMSException
     */
    private void ensureMessage() throws JMSException {
        if (message == null) {
            message = session.createBytesMessage();
        }
    }
    /**
     * 覆盖抽象方法实现写一个字节
     */
    public void write(int b) throws IOException {
        try {
            ensureMessage();
            // The check runs before the byte is added, so a full message goes out only when
            // another byte arrives: with bufferSize 1024, the 1025th write sends 1024 bytes and
            // then starts a new message.
            if (pendingBytes >= bufferSize) {
                flush();
                // flush set message to null, so a fresh message is needed for this byte.
                ensureMessage();
            }
            message.writeByte((byte) b);
            pendingBytes++;
        }
        catch (Exception e) {
            // Any JMS failure becomes an IOException that keeps only the exception's text.
            throw new IOException(e.toString());
        }
    }

    /**
     * 覆盖父类方法：发送当前消息
     */
    public void flush() throws IOException {
        // Nothing written since the last send: no message goes out and chunkIndex stays unchanged.
        if (message == null)
            return;

        try {
            // Keys are cast to String. Values go through setObjectProperty, so they must be types
            // a JMS property accepts.
            if (properties != null && chunkIndex == 0) {
                for (Iterator iter = properties.entrySet().iterator();
                     iter.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) iter.next();
                    message.setObjectProperty((String) entry.getKey(),
                                              entry.getValue());
                }
            }
            message.setIntProperty(ChunkedMessageOutputStream.SIZE_PROPERTY,
                                   pendingBytes);
            message.setIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY,
                                   chunkIndex);
            message.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
            sender.send(message);
            // Clearing message makes the next write or close start a new chunk with the next
            // sequence number.
            message = null;
            chunkIndex++;
            pendingBytes = 0;
        }
        catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * 覆盖父类方法：标记结束并发送最后的消息
     */
    public void close() throws IOException {
        try {
            // If no message is pending, an empty one is created. With no writes at all, close
            // sends one chunk 0 with size 0, the EOF flag and the extra properties.
            ensureMessage();
            message.setBooleanProperty(ChunkedMessageOutputStream.EOF_PROPERTY,
                                       true);
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
        // Sends the flagged last chunk. The session and sender are left open.
        flush();
    }
}
