/*
 * Presents a series of BytesMessage fragments from a topic subscriber as one continuous
 * InputStream. Each fragment carries a sequence number, a payload size and an end-of-file flag
 * under property names from ChunkedMessageOutputStream. Fragments are consumed strictly in
 * sequence from 0, and early arrivals wait in a sorted pending set. Both read methods call
 * fetchNextMessage, which keeps the current fragment until its size is used up, then takes the
 * next number from the pending set or the subscriber. End of stream is reported only after the
 * flagged fragment is fully read, and close resets the counters for a new series.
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
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

public class MessageInputStream extends InputStream
 {
     TopicSession session;
  
     TopicSubscriber subscriber;
  
     /**
      * Fragment being read; null before the first fetch, after close, or when fetching gave up.
      */
     BytesMessage currentMessage = null;
  
     /**
      * Payload size of the current fragment, taken from its size property; -1 until one is
      * fetched.
      */
     int currentLength = -1;
  
     /**
      * Bytes taken from the current fragment; once it reaches currentLength the next fetch moves
      * on.
      */
     int bytesRead = 0;
  
     /**
      * Sequence number of the current fragment; starting at -1 makes 0 the first number expected.
      */
     int lastSequence = -1;
  
     /**
      * True once the current fragment carries the end-of-file flag; that fragment then stays
      * current so reads keep returning -1.
      */
     boolean lastMessage = false;
  
     /**
      * Milliseconds for each receive and for the whole fetch; zero or less means wait without
      * limit.
      */
     long timeout;
  
     /**
      * Upper bound on buffered out-of-order fragments; once reached, fetching stops and the read
      * fails with a timeout.
      */
     int maxPending;
  
     // messages that arrived ahead of the expected sequence number, ordered by sequence
     SortedSet pending;
  
     public MessageInputStream(TopicSubscriber subscriber,
             long timeout, int maxPending)
     {
         this.subscriber = subscriber;
         this.timeout = timeout;
         this.maxPending = maxPending;
         // Equal sequence numbers compare as 0, so a duplicate fragment is not added to the set; a
         // fragment whose number cannot be read also compares as equal.
         this.pending = new TreeSet(new Comparator()
         {
             public int compare(Object o1, Object o2)
             {
                 try
                 {
                     int i = ((BytesMessage) o1)
                             .getIntProperty(
                                     ChunkedMessageOutputStream.SEQNO_PROPERTY);
                     int j = ((BytesMessage) o2)
                             .getIntProperty(
                                     ChunkedMessageOutputStream.SEQNO_PROPERTY);
                     if (i == j)
                         return 0;
                     return i < j ? -1 : 1;
                 }
                 catch (Exception e)
                 {
                     e.printStackTrace();
                 }
                 return 0;
             }
         });
     }
  
     public void setTimeout(long timeout)
     {
         this.timeout = timeout;
     }
  
     public long getTimeout()
     {
         return this.timeout;
     }
  
     public void setMaxPending(int maxPending)
     {
         this.maxPending = maxPending;
     }
  
     public int getMaxPending()
     {
         return this.maxPending;
     }
  
     /**
      * Returns null before any fragment has been fetched; afterwards it exposes the current
      * fragment's property names.
      */
     public Enumeration getPropertyNames() throws Exception
     {
         if (this.currentMessage == null)
             return null;
         return this.currentMessage.getPropertyNames();
     }
  
     public Object getProperty(String name) throws JMSException
     {
         if (this.currentMessage == null)
             return null;
         return this.currentMessage.getObjectProperty(name);
     }
  
     /**
      * A missing or unreadable flag counts as false, so that fragment is not treated as the last.
      */
     private boolean isLastFragment(BytesMessage message)
     {
         boolean last = false;
         try
         {
             last = message.getBooleanProperty(
                     ChunkedMessageOutputStream.EOF_PROPERTY);
         }
         catch (Exception e)
         {
         }
         return last;
     }
  
     // Makes the next message in sequence current, taking it from the pending set or the subscriber
     private void fetchNextMessage() throws IOException
     {
         // Keeps the current fragment while it has unread bytes, and keeps the last one so end of
         // stream is reported on every later read.
         if ((this.currentMessage != null) && (this.bytesRead < this.currentLength
                 || this.lastMessage))
             return;
         this.currentMessage = null;
         // Only the smallest pending number is checked: with 0 done and pending {1, 3}, fragment 1
         // becomes current; with pending {2, 3} control falls through to the subscriber.
         if (this.pending.size() > 0)
             try
             {
                 BytesMessage message = (BytesMessage) this.pending
                         .first();
                 int i = message
                         .getIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY);
                 if (i == this.lastSequence + 1)
                 {
                     this.currentMessage = message;
                     this.lastSequence = i;
                     this.currentLength = message
                             .getIntProperty(ChunkedMessageOutputStream.SIZE_PROPERTY);
                     this.lastMessage = isLastFragment(message);
                     this.bytesRead = 0;
                     this.pending.remove(message);
                     return;
                 }
             }
             catch (Exception e)
             {
                 throw new IOException(e.toString());
             }
         // One deadline covers the whole loop, so repeated empty receives cannot stretch the wait
         // past the timeout; with a timeout of 0 or less the deadline is ignored.
         long deadline = System.currentTimeMillis() + this.timeout;
         while ((this.currentMessage == null)
                 && (this.pending.size() < this.maxPending)
                 && (this.timeout <= 0 || System.currentTimeMillis() < deadline))
             try
             {
                 BytesMessage message;
                 if (this.timeout > 0)
                     message = (BytesMessage) this.subscriber
                             .receive(this.timeout);
                 else
                     message = (BytesMessage) this.subscriber
                             .receive();
                 // A timed-out receive returns null, and the loop condition then decides whether
                 // to try again.
                 if (message == null)
                     continue;
                 // reset puts the body into read mode at its first byte, before it is read now or
                 // later from the pending set.
                 message.reset();
                 int i = message
                         .getIntProperty(ChunkedMessageOutputStream.SEQNO_PROPERTY);
                 // Example: expecting 0, fragments 1 and 2 arrive first and go to pending, then 0
                 // arrives and becomes current.
                 if (i == this.lastSequence + 1)
                 {
                     this.currentMessage = message;
                     this.lastSequence = i;
                     this.currentLength = message
                             .getIntProperty(ChunkedMessageOutputStream.SIZE_PROPERTY);
                     this.lastMessage = isLastFragment(message);
                     this.bytesRead = 0;
                 }
                 else
                 {
                     this.pending.add(message);
                 }
             }
             catch (Exception e)
             {
                 e.printStackTrace();
                 throw new IOException(e.toString());
             }
     }
  
     public int read() throws IOException
     {
         fetchNextMessage();
         // Checked after fetching, so a fully read last fragment gives -1 instead of an error.
         if ((this.lastMessage) && (this.bytesRead >= this.currentLength))
             return -1;
         // Null here means the fetch loop ended on its deadline or on a full pending set.
         if (this.currentMessage == null)
             throw new IOException("Receive timeout");
         try
         {
             // Masked to 0..255 so a byte of -1 comes back as 255, leaving -1 to mean end of
             // stream.
             int i = this.currentMessage.readByte() & 0xFF;
             this.bytesRead += 1;
             return i;
         }
         catch (Exception e)
         {
             throw new IOException(e.toString());
         }
     }
  
     public int read(byte[] b) throws IOException
     {
         fetchNextMessage();
         if ((this.lastMessage) && (this.bytesRead >= this.currentLength))
             return -1;
         if (this.currentMessage == null)
             throw new IOException("Receive timeout");
         try
         {
             // Reads at most the rest of the current fragment, so fewer than b.length bytes may
             // come back at a fragment boundary.
             int i = this.currentMessage.readBytes(b);
             this.bytesRead += i;
             return i;
         }
         catch (Exception e)
         {
             throw new IOException(e.toString());
         }
     }
  
     public int available() throws IOException
     {
         if (this.currentMessage == null)
             return 0;
         // Counts only the current fragment; pending fragments are not included.
         return this.currentLength - this.bytesRead;
     }
  
     public void close() throws IOException
     {
         // Leaves the subscriber open; afterwards the stream expects sequence 0 again.
         this.pending.clear();
         this.currentMessage = null;
         this.currentLength = -1;
         this.bytesRead = 0;
         this.lastSequence = -1;
         this.lastMessage = false;
     }
 }
