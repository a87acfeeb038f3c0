/*
 * Plain ByteCounter that holds a long total with no locking; its constructor is package-private,
 * so only code in this package can create one.
 */
package connection;

public class SimpleByteCounter implements ByteCounter
{
    long count;

    SimpleByteCounter()
    {
        count = 0;
    }

    /**
     * 增加
     * @param value
     */
    public void addCount(long value)
    {
        count += value;
    }

    public long getCount()
    {
        return count;
    }

    /**
     * 重置字节大小
     */
    public void resetCount()
    {
        count = 0;
    }
}
