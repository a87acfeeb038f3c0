/*
 * Contract for a running byte total that callers add to, read and set back to zero.
 */
package connection;

/**
 * 字节大小计数器
 */
public interface ByteCounter
{
    public void addCount(long value);

    public long getCount();

    public void resetCount();
}
