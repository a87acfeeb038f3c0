/*
 * Reassembles a stream from chunk messages taken off a queue receiver and delivers the bytes in
 * sequence-number order, whatever order the chunks arrive in. fillBuffer keeps one current chunk
 * and a sorted set of chunks that arrived early. It promotes the next expected sequence from that
 * set, or keeps receiving until that chunk arrives, the set reaches prefetchCount or the timeout
 * passes. The read methods return -1 once the EOF chunk is drained and fail with "Receive timeout"
 * when no chunk in order could be obtained; close resets the sequence so the next transfer starts
 * at 0.
 */
package com.evvodex.extention.file;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;

public class QueueMessageInputStream extends InputStream {
    QueueSession session;
    QueueReceiver receiver;
    BytesMessage current = null;
    int currentLength = -1;
    int bytesRead = 0;
    /**
     * Starts at -1, so the first chunk accepted is sequence 0.
     */
    int currentSeq = -1;
    boolean lastChunk = false;
    long timeout;
    /**
     * Limit on buffered out-of-order chunks; reaching it ends the wait for the missing one.
     */
    int prefetchCount;
    SortedSet pending;

    public QueueMessageInputStream(QueueReceiver receiver, long timeout, int prefetchCount) {
        this.receiver = receiver;
        this.timeout = timeout;
        this.prefetchCount = prefetchCount;
        // Ordered by the sequence property; a compare result of 0 makes TreeSet drop a chunk whose
        // sequence number is already pending, and chunks whose property cannot be read also
        // compare equal.
        pending = new TreeSet(new Comparator() {
            public int compare(Object o1, Object o2) {
                try {
                    int seq1 = ((BytesMessage) o1).getIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY);
                    int seq2 = ((BytesMessage) o2).getIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY);

                    if (seq1 == seq2)
                        return 0;
                    else
                        return (seq1 < seq2) ? -1 : 1;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return 0;
                }
            }
        });
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public void setPrefetchCount(int count) {
        this.prefetchCount = count;
    }

    public int getPrefetchCount() {
        return this.prefetchCount;
    }

    public Enumeration getPropertyNames() throws Exception {
        if (current == null) {
            return null;
        }
        return current.getPropertyNames();
    }

    public Object getProperty(String name) throws JMSException {
        if (current == null) {
            return null;
        }
        return current.getObjectProperty(name);
    }

    private boolean isEndOfFile(final BytesMessage msg) {
        try {
            return msg.getBooleanProperty(ChunkedMessageOutputStream.EOF_PROPERTY);
        } catch (Exception toIgnore) {
        }
        return false;
    }

    private void fillBuffer() throws IOException {
        // A chunk is kept while it has unread bytes, and the EOF chunk is kept for good, so later
        // reads keep returning -1.
        if (current != null && (bytesRead < currentLength || lastChunk)) {
            return;
        } else {
            current = null;
        }
        // Only the smallest pending sequence can be the next one, so only the head is checked.
        // Example: chunks 1 then 0 arrive; 1 waits in pending, 0 becomes current, and once 0 is
        // drained the head 1 is promoted.
        if (pending.size() > 0) {
            try {
                BytesMessage next = (BytesMessage) pending.first();
                int seqNo = next.getIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY);
                if (seqNo == (currentSeq + 1)) {
                    current = next;
                    currentSeq = seqNo;
                    currentLength = next.getIntProperty(ChunkedMessageOutputStream.SIZE_PROPERTY);
                    lastChunk = isEndOfFile(next);

                    bytesRead = 0;
                    pending.remove(next);
                    return;
                }
            } catch (Exception ex) {
                throw new IOException(ex.toString());
            }
        }
        long timeoutTime = System.currentTimeMillis() + timeout;

        // A timeout of zero or less removes the time limit, and each receive() call blocks until a
        // message comes.
        while (current == null && pending.size() < prefetchCount && (timeout <= 0 || System.currentTimeMillis() < timeoutTime)) {
            try {
                BytesMessage next = null;
                if (timeout > 0) {
                    next = (BytesMessage) receiver.receive(timeout);
                } else {
                    next = (BytesMessage) receiver.receive();
                }

                if (next != null) {
                    // reset positions reading at the start of the message body.
                    next.reset();

                    int seqNo = next.getIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY);

                    if (seqNo == (currentSeq + 1)) {
                        current = next;
                        currentSeq = seqNo;
                        currentLength = next.getIntProperty(ChunkedMessageOutputStream.SIZE_PROPERTY);
                        lastChunk = isEndOfFile(next);
                        bytesRead = 0;
                    } else {
                        pending.add(next);
                    }
                }

            } catch (Exception ex) {
                throw new IOException(ex.toString());
            }
        }
    }

    public int read() throws IOException {
        fillBuffer();

        // Returns -1 only after the EOF chunk is drained; an earlier chunk that runs out is
        // replaced by fillBuffer instead.
        if (lastChunk && bytesRead >= currentLength) {
            return -1;
        }
        if (current == null) {
            throw new IOException("Receive timeout");
        }

        try {
            int res = current.readByte() & 0xff;

            bytesRead++;
            return res;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    public int read(byte[] buffer) throws IOException {
        fillBuffer();
        if (lastChunk && bytesRead >= currentLength) {
            return -1;
        }
        if (current == null) {
            throw new IOException("Receive timeout");
        }
        try {
            // Reads at most what is left of the current chunk, so one call may fill the buffer
            // only partly.
            int n = current.readBytes(buffer);
            bytesRead = bytesRead + n;
            return n;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Counts only the unread bytes of the current chunk, not those in pending chunks.
     */
    public int available() throws IOException {
        if (current == null) {
            return 0;
        }
        return currentLength - bytesRead;
    }

    /**
     * The receiver stays open; after the reset, the next read expects sequence 0 again.
     */
    public void close() throws IOException {
        pending.clear();
        current = null;
        currentLength = -1;
        bytesRead = 0;
        currentSeq = -1;
        lastChunk = false;
    }
}
