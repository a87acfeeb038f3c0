package app.pool;

/**
 * Circular buffer: count elements start at head and wrap around; tail is the next free slot.
 */
public class GrowableBlockingQueue {
	
	private Object[] elements;
	private int capacity;
	private int count;
	private int tail;
	private int head;

	public GrowableBlockingQueue(int lenQueue) {
		// Capacity is at least 1, so doubling in grow always adds room.
		this.capacity = lenQueue>0 ? lenQueue : 1;
		this.elements = new Object[this.capacity];
		tail = 0;
		head = 0;
		count = 0;
	}
	
	public int getCapacity() { return this.capacity; }
	
	public synchronized int size() { return this.count; }
	
	public synchronized boolean isEmpty() { return (count==0); }
	
	public synchronized boolean isFull() { return (count == this.capacity); }
	
	public synchronized void put(Object o) {
		// put never blocks; a full queue doubles its capacity instead.
		if (this.isFull()) {
			this.grow();
		}
		this.elements[tail] = o;
		tail = (tail+1) % this.capacity;
		count++;
		this.notifyAll(); // Alert patiently-waiting threads.
	}
	
	public synchronized Object take() throws InterruptedException {
		// wait releases this monitor, so a put can run while this thread waits.
		this.awaitNotEmpty();
		// Get the head element.
		Object ret = this.elements[head];
		this.elements[head] = null; // Null out the head elem so the garbage collector can get it.
		head = (head+1) % this.capacity;
		count--;
		this.notifyAll(); // Alert threads who are waiting for available space in the queue.
		return ret;
	}
	
	/**
	 * Await(not empty) - Try to get an object from the queue.
	 *
	 */
	public synchronized void awaitNotEmpty() throws InterruptedException {
		// Wait for the queue to be non-empty.
		while(this.isEmpty()) {
			this.wait(); // Wait until a put happens.
		}
	}
	
	/**
	 * Await (not full) - Try to put an object to the queue.
	 *
	 */
	public synchronized void awaitNotFull() throws InterruptedException {
		// Wait for space to avail up in the queue.
		while(this.isFull()) {
			this.wait(); // Wait until a take happens.
		}
	}

	public synchronized void clear() { 
		this.elements = new Object[this.capacity];
		this.tail = 0;
		this.head = 0;
		this.count = 0;
	}

	/**
	 * This method does not take the lock itself; put calls it while holding the monitor.
	 */
	protected void grow() {
		Object[] bigger = new Object[this.capacity*2];
		// grow runs only when the queue is full, where tail equals head, so the wrapped copy below
		// handles it.
		if (this.tail > this.head) {
			// Copy [head..tail] to [0..(tail - head)] in the bigger vessel
			System.arraycopy(this.elements, this.head, bigger, 0, this.count);
		}
		else {
			// Copy [head..capacity] into [0..(capacity - head)]
			System.arraycopy(this.elements, this.head, bigger,
			0, this.capacity - this.head);
			
			// Copy [0..tail] into [(capacity-head)..(capacity-head+tail)]
			System.arraycopy(this.elements, 0, bigger,
			this.capacity - this.head,
			this.tail);
		}
		// Example: with capacity 4 and head 2, slots 2..3 move to 0..1 and slots 0..1 move to
		// 2..3, giving head 0, tail 4 and capacity 8.
		this.head = 0;
		this.tail = this.count;
		this.capacity *= 2;
		this.elements = bigger;
	}

	/** Tail accessor */
	synchronized int getTail() { return this.tail; }

	/** Head accessor */
	synchronized int getHead() { return this.head; }

}
