package app.core;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *  This class provides buffered output
 *
 *
 */
public class GrowableOutputStream extends FilterOutputStream {
    protected static final int DEFAULT_MAX_SIZE = 8192;
    protected static final int DEFAULT_EXTEND_SIZE = 512;

    // maximum size of bufferred data
    int maxSize = DEFAULT_MAX_SIZE;
    // how much buffer to extend
    int extendSize = DEFAULT_EXTEND_SIZE;
    protected byte buffer[];
    protected int count=0;

    /**
     * This creates an GrowableOutputStream.
     *
     * @param out outputstream
     * @param extendSize the buffer will grow by this size 
     * @param maxSize max output buffer
     * @throws IllegalArgumentException if any size is not greater than 0
     */
    public GrowableOutputStream(OutputStream out, int extendSize, int maxSize) {
        super(out);
        if (maxSize <= 0){
            throw new IllegalArgumentException("Buffer's maxSize must greate than 0!");
        }
        if (extendSize <= 0){
            throw new IllegalArgumentException("Buffer's extendSize must greate than 0!");
        }
        
       // The first buffer holds extendSize bytes, which is 512 with the defaults.
       buffer = new byte[extendSize];
       this.extendSize = extendSize;
       this.maxSize = maxSize;
    }


    /**
     *
     * the buffer will grow automatically
     * maxSize = 8192
     * extendSize = 512
     * @param out outputstream
     */
    public GrowableOutputStream(OutputStream out) {
        this(out, DEFAULT_EXTEND_SIZE, DEFAULT_MAX_SIZE);
    }

    /**
     * the buffer will grow automatically
     * extendSize = 512
     * 
     * @param out outputstream
     * @param maxSize max output buffer
     */
    public GrowableOutputStream(OutputStream out, int maxSize) {
        this(out, DEFAULT_EXTEND_SIZE, maxSize);
    }


    /**
     * The buffer keeps its grown length after a flush; only count is reset.
     */
    private void flushBuffer() throws IOException {
        if (count > 0) {
            out.write(buffer, 0, count);
            count = 0;
        }
    }

    /**
     * The new length is count + newSize. Callers pass only sizes that make this exceed
     * buffer.length, so the whole old array fits. Example: 512 full bytes plus 512 gives 1024.
     */
    private void expandBuffer(int newSize)
            throws IOException {
        byte[] b = new byte[count + newSize]; // expand the buffer
        System.arraycopy(buffer, 0, b, 0, buffer.length);
        buffer = b;
    }

    public synchronized void write(int b) throws IOException {
        if (count >= maxSize){
            flushBuffer();
        }
        if (count >= buffer.length){
            expandBuffer(extendSize);
        }
        buffer[count++] = (byte)b;
    }

    public synchronized void write(byte bytes[], int off, int len) throws IOException {
        // Grows to exactly fit. With a 512-byte buffer, count 100 and len 600, the new length is
        // 700.
        if (len >= maxSize){
            flushBuffer();
            out.write(bytes, off, len);
            return;
        }
        if (len > (maxSize - count)){
            flushBuffer();
        }
        if (len > (buffer.length - count)){
            // expand the buffer
            expandBuffer(len);
        }
        System.arraycopy(bytes, off, buffer, count, len);
        count += len;
    }


    
    public synchronized void flush() throws IOException {
        flushBuffer();
        out.flush();
    }

}
