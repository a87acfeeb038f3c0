package connection;

import java.io.IOException;
import java.io.InputStream;

/**
 * A custom InputStream that maintains a counter of bytes being read
 */
public class CountingInputStream2 extends InputStream implements ByteCounter {

	volatile long count = 0;

	InputStream input = null;

	/** Sets the wrapped InputStream */
	protected void setInput( InputStream input ) {
		this.input = input;
	}

	/** Checks wether the input stream has been set */
	private void checkInput() throws IOException {
		if (input == null) {
			throw new IOException("input stream not set");
		}
	}

	/**
	 * Reads one byte from the wrapped InputStream and increases the counter
	 */
	public int read() throws IOException {
		checkInput();
		int b = input.read();
		if (b != -1)
			count++;
		return b;
	}

	/**
	 * Reads up to len bytes from the wrapped InputStream and updates the
	 * internal byte counter according to the nr of bytes actually read.
	 */

	public int read(byte[] b, int off, int len) throws IOException {
		checkInput();

		int result = input.read(b, off, len);

		if (result != -1)
			count += result;

		return result;
	}

	/**
	 * Increases the counter by the specified quantity
	 * 
	 * @param extra quantity to add to the counter
	 */
	public void addCount(long extra) {
		this.count += extra;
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
