/*
 * Reassembles a byte stream from a sequence of BytesMessage2 blocks received from a queue, reading
 * the SEQNO_KEY, SIZE_KEY and EOF_KEY properties that MessageOutputStream writes. read() calls
 * fillBuffer(), which takes the next block from the sorted pending set or else from the queue
 * through a fresh ConsumerTransaction per message, and then serves bytes from that block until
 * SIZE_KEY bytes have been read. Blocks are consumed in sequence order starting at 0, and any
 * block that arrives ahead of its turn is parked in pending. Once the block marked EOF is used up,
 * read() returns -1.
 */
package jms.stream;

import message.BytesMessage2;
import jms.QueueReceiverHandler;
import jms.transaction.ConsumerTransaction;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

public class MessageInputStream extends InputStream
{
    QueueReceiverHandler session;
    ConsumerTransaction consumer = null;
    BytesMessage2 currentMessage = null;
    /**
     * Byte count of currentMessage, taken from its SIZE_KEY property; compared with bytesRead to
     * tell when the block is used up.
     */
    int messageSize = -1;
    int bytesRead = 0;
    /**
     * Sequence number of the block last taken; starting at -1 makes block 0 the first one
     * accepted.
     */
    int lastSeqNo = -1;
    boolean lastBlock = false;

    long timeout;
    /**
     * Upper bound on blocks held in pending while fillBuffer waits for the next block in sequence.
     */
    int prefetchCount = 10;

    SortedSet pending;

    public MessageInputStream(QueueReceiverHandler session, long timeout, int prefetchCount)
    {
        this.session = session;
        this.timeout = timeout;
        this.prefetchCount = prefetchCount;

        // out-of-order blocks are kept sorted by their sequence number
        pending = new TreeSet(new Comparator()
            {
                // Orders blocks by SEQNO_KEY so that pending.first() is the lowest waiting number;
                // two blocks with the same number compare equal, so the set keeps only one of
                // them.
                public int compare(Object a, Object b)
                {
                    int result = 0;
                    try
                    {
                        BytesMessage2 myA = (BytesMessage2)a;
                        BytesMessage2 myB = (BytesMessage2)b;

                        int iA = myA.getIntProperty(MessageOutputStream.SEQNO_KEY);
                        int iB = myB.getIntProperty(MessageOutputStream.SEQNO_KEY);
                        result = iA == iB ? 0 : (iA < iB ? -1 : 1);

                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                    }

                    return result;
                }
            });

    }

    public void setTimeout(long timeout)
    {
        this.timeout = timeout;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public void setPrefetchCount(int count)
    {
        prefetchCount = count;
    }

    public int getPrefetchCount()
    {
        return prefetchCount;
    }

    public java.util.Enumeration getPropertyNames() throws Exception 
    {
        if (currentMessage == null)
            return null;

        return currentMessage.getPropertyNames();
    }

    public Object getProperty(String name) throws Exception
    {
        if (currentMessage == null)
            return null;

        return currentMessage.getObjectProperty(name);
    }

    /**
     * A block whose EOF_KEY property is absent or cannot be read counts as not the last one.
     */
    private boolean isEof(BytesMessage2 message)
    {
        try {
            return message.getBooleanProperty(MessageOutputStream.EOF_KEY);
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    /**
     * Keeps currentMessage while it still has unread bytes or is the used-up last block, which
     * lets read() keep returning -1. Otherwise it first tries the lowest pending block and then
     * pulls from the queue. Example: with lastSeqNo at -1, if block 1 arrives before block 0,
     * block 1 goes into pending and block 0 becomes current; once block 0 is read, pending.first()
     * is 1 == 0 + 1 and is taken without touching the queue.
     */
    private void fillBuffer() throws IOException
    {
        //No current buffer filled?
        if (currentMessage == null || (bytesRead >= messageSize && !lastBlock))
        {
            //See if we have a buffer ready
            currentMessage = null;

            if (pending.size() > 0)
            {
                try
                {
                    BytesMessage2 nextMessage = (BytesMessage2)pending.first();
                    int seqNo = nextMessage.getIntProperty(MessageOutputStream.SEQNO_KEY);

                    // Only the exact successor is taken here; otherwise the loop below receives
                    // more messages.
                    if (seqNo == lastSeqNo + 1)
                    {
                        //Got the buffer
                        currentMessage = nextMessage;
                        lastSeqNo = seqNo;
                        messageSize = nextMessage.getIntProperty(MessageOutputStream.SIZE_KEY);
                        lastBlock = isEof(nextMessage);
                        bytesRead = 0;
                        // Removing it keeps pending holding only blocks still ahead of lastSeqNo.
                        pending.remove(nextMessage);
                        return;
                    }
                }
                catch (Exception ex)
                {
                    throw new IOException(ex.toString());
                }
            }

            //Load buffers up until the next pending one comes in
            while (currentMessage == null && pending.size() < prefetchCount)
            {
                //Read the next from the queue
                try
                {
                    // Each message is received under its own receiver transaction; the field keeps
                    // the latest one so that close() can roll it back.
                    consumer = session.createReceiver(false);
                    BytesMessage2 newMessage = null;

                    // A positive timeout bounds the wait; zero or a negative value uses the plain
                    // receive.
                    if (timeout > 0)
                        newMessage = (BytesMessage2)consumer.receiveTimeout(timeout);
                    else
                        newMessage = (BytesMessage2)consumer.receive();

                    newMessage.reset();

                    //ensure it's what we're after...
                    int seqNo = newMessage.getIntProperty(MessageOutputStream.SEQNO_KEY);

                    if (seqNo == lastSeqNo + 1)
                    {
                        //Yep - it is the next block in sequence
                        currentMessage = newMessage;
                        lastSeqNo = seqNo;
                        messageSize = newMessage.getIntProperty(MessageOutputStream.SIZE_KEY);
                        lastBlock = isEof(newMessage);
                        bytesRead = 0;
                    }
                    else
                    {
                        //No - add to the pending list...
                        pending.add(newMessage);
                    }

                    // The receive is committed whether the block became current or was parked in
                    // pending.
                    consumer.commit();
                }
                catch (Exception ex)
                {
                    throw new IOException(ex.toString());
                }
            }
        }
    }

    /**
     * Returns bytes in the range 0..255 so that -1 can only mean end of stream, which is reached
     * once all SIZE_KEY bytes of the EOF block have been read.
     */
    public int read() throws IOException 
    {
        //fill the buffer...
        fillBuffer();

        if (lastBlock && bytesRead >= messageSize)
            return -1;

        try
        {
            int value = currentMessage.readByte();
            // Masks off the sign: a byte 0xFF read as -1 becomes 255.
            value = value & 0x000000FF;
            bytesRead++;
            return value;
        }
        catch (Exception ex)
        {
            throw new IOException(ex.toString());
        }
    }

    /**
     * Counts only the unread bytes of the current block, not those of pending blocks or of
     * messages still on the queue.
     */
    public int available() throws IOException 
    { 
        if (currentMessage == null)
            return 0;

        return messageSize - bytesRead; 
    }

    /**
     * Drops the parked blocks and rolls back the last receiver transaction; any failure of that
     * rollback is ignored.
     */
    public void close() throws IOException
    {
        pending.clear();

        if (consumer != null)
        {
            try {
                consumer.rollback();
            }
            catch (Exception ex) {}
        }
    }


}
