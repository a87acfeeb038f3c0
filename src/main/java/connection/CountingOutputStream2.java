package connection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Definition for an OuputStream which keeps a counter of all bytes being written
 */
public abstract class CountingOutputStream2 extends OutputStream implements ByteCounter {

	volatile long count = 0;

	protected ByteArrayOutputStream buffer;

	public CountingOutputStream2() {
		buffer = new ByteArrayOutputStream();
	}
	/**
	 * Creates and initializes a new CountingOutputStream2 with the given
	 * initial buffer size
	 */
	public CountingOutputStream2(int size) {
		buffer = new ByteArrayOutputStream(size);
	}

	/**
	 * Writes len bytes to the internal buffer from the specified byte array
	 * starting at offset off and increases the counter by len
	 * 
	 * @param b byte array with the data to write
	 * @param off start offset in the data
	 * @param len number of bytes to write
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		count += len;
		buffer.write(b, off, len);
	}

	/**
	 * Adds one byte to the internal buffer and increases the counter by 1
	 * 
	 * @param b integer to write
	 */
	public void write(int b) throws IOException {
		count++;
		buffer.write(b);
	}

	/**	 * Flushes the outputStream. This method must be implemented by
	 * subclasses.
	 */
	abstract public void flush() throws IOException;

	/**
	 * Increases the counter by the specified quantity
	 * 
	 * @param num quantity to add to the counter
	 */
	public void addCount(long num) {
		this.count += num;
	}

	/**
	 * Returns the current counter value
	 */
	public long getCount() {
		return count;
	}

	/**
	 * Sets the counter to 0
	 */
	public void resetCount() {
		count = 0;
	}
}
