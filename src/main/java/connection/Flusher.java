/*
 * Single-method contract for pushing buffered writes out, which may fail with IOException.
 */
package connection;

import java.io.IOException;

/**
 * 冲洗，刷新写操作
 */
public interface Flusher
{
    public void flush() throws IOException;
}
