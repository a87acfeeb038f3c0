/*
 * Identifies a queued message by queue name, priority, sequence, expiration, size and persistence,
 * and keeps a text form of these fields that the string constructor parses back. Every setter of a
 * field in the text calls refreshText, so toString, compareTo and hashCode always see current
 * values. The marked flag is not part of the text and does not affect ordering, equality or
 * hashing.
 */
package queue.store;

import java.text.DecimalFormat;

/**
 * The message key format is as follows:
 * <queueName>$<priority>$<sequence>$<expiration>$<size>$<persistent-tag>
 *
 * queueName : string, the queue name
 * priority : unsigned int, the message priority
 * sequence : unsigned long, the message sequence for insertion
 * expiration : unsigned long, the expiration time
 * size: unsigned long, the message size, written with 12 digits
 * persistent : the string "P" if the message is persistent, "NP" otherwise
 */
public class MessageKey implements Comparable {
    public static final String PERSISTENT_TAG = "P";
    public static final String NON_PERSISTENT_TAG = "NP";

    String queueName;
    int priority;
    long sequence;
    boolean persistent;
    boolean marked;
    long size;
    long expiration;
    /**
     * One DecimalFormat shared by all keys, so refreshText locks it while formatting; a size of
     * 345 becomes "000000000345".
     */
    static DecimalFormat sizeFormatter = new DecimalFormat("000000000000");
    String text;

    public MessageKey(String queueName, boolean persistent, int priority, long sequence) {
        this(queueName, persistent, priority, sequence, 0, 0);
    }

    public MessageKey(String queueName, boolean persistent, int priority, long sequence, long size, long expiration) {
        this.queueName = queueName;
        this.persistent = persistent;
        this.priority = priority;
        this.sequence = sequence;
        this.size = size;
        this.expiration = expiration;

        marked = false;
        text = null;

        refreshText();
    }


    /**
     * Rebuilds a key from its text form; a string with fewer than five '$' leaves queueName null
     * and the later fields at zero.
     */
    public MessageKey(String text) {
        queueName = null;
        priority = 0;
        sequence = 0;
        persistent = false;
        marked = false;
        size = 0;
        expiration = 0;
        this.text = null;

        boolean done = false;
        StringBuffer buf = new StringBuffer();
        int fieldIx = 0;
        // parse the fields from the end, the queue name may itself contain '$'
        for (int i = text.length() - 1; i >= 0 && done == false; i--) {
            char c = text.charAt(i);
            if (c != '$') {
                buf.append(c);
            } else {
                String fieldValue = buf.reverse().toString();
                buf = new StringBuffer();
                switch (fieldIx) {
                    case 0:
                        // Any tag other than "P" makes the key non-persistent.
                        persistent = fieldValue.equals(PERSISTENT_TAG);
                        break;
                    case 1:
                        size = Long.parseLong(fieldValue);
                        break;
                    case 2:
                        expiration = Long.parseLong(fieldValue);
                        break;
                    case 3:
                        sequence = Long.parseLong(fieldValue);
                        break;
                    case 4:
                        priority = Integer.parseInt(fieldValue);
                        queueName = text.substring(0, i);
                        done = true;
                        break;
                    default:
                        break;
                }
                fieldIx++;
            }
        }

        // Rebuilds the text from the parsed fields, which drops leading zeros of fields other than
        // size.
        refreshText();
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
        refreshText();
    }

    public String getQueueName() {
        return queueName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
        refreshText();
    }

    public int getPriority() {
        return priority;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
        refreshText();
    }

    public long getSequence() {
        return sequence;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
        refreshText();
    }

    public boolean isPersistent() {
        return persistent;
    }

    /**
     * No refreshText here, because the flag is not part of the text.
     */
    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setSize(long size) {
        this.size = size;
        refreshText();
    }

    public long getSize() {
        return size;
    }

    public void setExpiration(long expiration) {
        // The text is rebuilt only when the value actually changes.
        if (this.expiration != expiration) {
            this.expiration = expiration;
            refreshText();
        }
    }

    public long getExpiration() {
        return expiration;
    }

    private void refreshText() {
        StringBuffer buf = new StringBuffer(40);
        buf.append(queueName);
        buf.append('$');
        buf.append(priority);
        buf.append('$');
        buf.append(sequence);
        buf.append('$');
        buf.append(expiration);
        buf.append('$');
        synchronized (sizeFormatter) {
            buf.append(sizeFormatter.format(size));
        }
        buf.append('$');
        buf.append(persistent ? PERSISTENT_TAG : NON_PERSISTENT_TAG);
        text = buf.toString();
    }

    public String toString() {
        return text;
    }

    /**
     * Compares the text forms character by character, so numeric fields order as strings: with
     * equal queue names, priority 10 sorts before priority 9, and sequence 10 before sequence 9.
     * Only size has a fixed width of 12 digits.
     */
    public int compareTo(Object o) {
        return this.toString().compareTo(((MessageKey) o).toString());
    }

    /**
     * Compares the same six fields that make up the text, so keys that are equal here also have
     * equal text and equal hash codes.
     */
    public boolean equals(Object o) {
        if (o == this)
            return true;
        MessageKey other = (MessageKey) o;
        return
                other.queueName.equals(queueName) &&
                        other.priority == priority &&
                        other.sequence == sequence &&
                        other.expiration == expiration &&
                        other.size == size &&
                        other.persistent == persistent;
    }

    public int hashCode() {
        return text.hashCode();
    }
}
