/*
 * Splits a byte stream into BytesMessage2 blocks of at most bufferSize bytes and sends each block
 * to destination, for MessageInputStream to reassemble. write() fills the current message and
 * calls flush() when it is full. flush() stamps SIZE_KEY and SEQNO_KEY, sends and commits the
 * block through a new ProducerTransaction, then moves on to the next block number. close() marks
 * the final block with EOF_KEY, so readers see the end of the stream only after close. write,
 * flush and close are synchronized on the stream.
 */
package jms.stream;

import com.evvodex.jms.QueueDestination;
import message.BytesMessage2;
import jms.QueueSenderHandler;
import jms.transaction.ProducerTransaction;

import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MessageOutputStream extends OutputStream
{

    /**
     * Property names shared with MessageInputStream, which reads them back from each block.
     */
    public static String SEQNO_KEY = "QIO$SEQNO";
    public static String SIZE_KEY = "QIO$SIZE";
    public static String EOF_KEY = "QIO$EOF";

    QueueSenderHandler session; 
    QueueDestination destination;
    ProducerTransaction transaction = null;
    Hashtable properties;
    
    int deliveryMode = 1;
    BytesMessage2 message = null;
    int bufferSize = 1024;
    /**
     * Bytes in the current message; reset to 0 after each send.
     */
    int bytesWritten = 0;
    /**
     * Number given to the next block sent; the reader expects blocks numbered upward from 0 with
     * no gaps.
     */
    int sequenceNo = 0;

    public MessageOutputStream(QueueSenderHandler session, QueueDestination destination)
    {
        this.session = session;
        this.destination = destination;
    }

    public MessageOutputStream(QueueSenderHandler session, QueueDestination destination, int bufferSize)
    {
        this.session = session;
        this.bufferSize = bufferSize;
        this.destination = destination;
    }

    public MessageOutputStream(QueueSenderHandler session, QueueDestination destination, java.util.Hashtable props, int bufferSize)
    {
        this.session = session;
        this.properties = props;
        this.bufferSize = bufferSize;
        this.destination = destination;
    }

    public void setDeliveryMode(int deliveryMode) 
    {
       this.deliveryMode = deliveryMode;
    }

    public void setBufferSize(int bufferSize) 
    {
       this.bufferSize = bufferSize;
    }

    public int getBufferSize()
    {
        return bufferSize;
    }

    private void ensureMessage()
    {
        if (message == null)
            message = new BytesMessage2();
    }

    public synchronized void write(int i) throws java.io.IOException 
    {
        try
        {
            ensureMessage();

            // The full block is sent before the new byte is written, so no block exceeds
            // bufferSize. Example: with bufferSize 1024, byte 1025 triggers flush() of block 0 and
            // becomes the first byte of block 1.
            if (bytesWritten >= bufferSize)
            {
                flush();
                // flush() clears message, so a new one is needed for this byte.
                ensureMessage();
            }
            
            message.writeByte((byte)i);
            bytesWritten++;
        }
        catch (Exception ex)
        {
            throw new java.io.IOException(ex.toString());
        }
    }

    /**
     * Does nothing when no message is open; a call in mid-stream sends a block shorter than
     * bufferSize.
     */
    public synchronized void flush() throws java.io.IOException
    {
        if (message == null)
            return;

        try
        {
            // user properties travel only with the first block
            if (properties != null && sequenceNo == 0)
            {
                Set set =  properties.entrySet();
                Iterator iter = set.iterator();
                while (iter.hasNext())
                {
                    Map.Entry me = (Map.Entry)iter.next();
                    message.setObjectProperty((String)me.getKey(), me.getValue());
                }
            }

            message.setJMSDeliveryMode(deliveryMode);
            message.setJMSDestination(destination);

            message.setIntProperty(SIZE_KEY, bytesWritten);
            message.setIntProperty(SEQNO_KEY, sequenceNo);
            // A new sender transaction per block, committed right after the send.
            transaction = session.createSender();
            transaction.send(message);
            transaction.commit();
            
            // Pauses between blocks when the session reports a positive delay; an interrupt ends
            // the pause and restores the thread's interrupt flag.
            long delay = session.getDelay();
            if (delay > 0)
            {
                try {
                    Thread.sleep(delay);
                }
                catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // State advances only after a successful send and commit; if either throws, the block
            // keeps its number for the next flush().
            message = null;

            sequenceNo++;
            bytesWritten = 0;
        }
        catch (Exception ex)
        {
            throw new java.io.IOException(ex.toString());
        }

    }

    /**
     * Sends one more block carrying EOF_KEY, even when no bytes are pending. Example: 2500 bytes
     * with bufferSize 1024 give blocks 0 and 1 of 1024 bytes and an EOF block 2 of 452 bytes;
     * closing an empty stream sends a single EOF block 0 of size 0.
     */
    public synchronized void close() throws java.io.IOException
    {
        ensureMessage();

        try
        {
            message.setBooleanProperty(EOF_KEY, true);
        }
        catch (Exception ex)
        {
            throw new java.io.IOException(ex.toString());
        }
        flush();
    }


}
