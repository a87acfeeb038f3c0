package app.core;

/**
 * The aim of this class is to create a new thread by extending it and implementing
 * this class, then enqueue object and process the enqueued object in thread,
 * all without worrying about the synchronization problem. For this class
 * gusrantees each object is processed in the same order it was enqueued.
 *
 * but caution should be taken: no it should not be caled subsequently: no 'put'
 * right after you call 'close()' or vise versa.
 *
 * the purpose of this class is that thread does significant work while the
 * other thread can proceed withou blocking. But this class is by no means a
 * queue data srtuctures, if you only need increase speed and decrease syncrozation
 * blocking, you should use a ConcurrentLinkedQueue instead of this class.  
 *
 *
 */
abstract public class QueueWorker extends Thread {
    /**
     * put and ensureCapacity take spaceLock before itemLock. run never holds both at once. Keep
     * this order to avoid deadlock.
     */
    private Object spaceLock = new Object();
    private Object itemLock = new Object();
    private Object[] items;
    private int head;
    private volatile int size;
    private int capacity = 10;

    private boolean closed = false;

    /**
     * constructor
     *
     * @param capacity the initial size the queue
     */
    public QueueWorker(int capacity) {
        items = new Object[capacity];
        this.capacity = capacity;
        head = 0;
        size = 0;
        // The thread starts here, so run() may call process() before a subclass constructor has
        // finished.
        start();
    }

    /**
     * Initialication the queue  with default capacity 10
     *
     *
     */
    public QueueWorker() {
        this(10);
    }

    /**
     * expand the enqueue queue if needed, 
     * it does nothing if cap is not greater than the current capacity 
     *
     * @param cap the new capacity
     */
    public void ensureCapacity(int cap) {
        if (cap > capacity) {
            synchronized (this.spaceLock) {
                // itemLock is needed too because run reads items and head under itemLock alone.
                synchronized (this.itemLock) {
                    Object[] newItems = new Object[cap];
                    // copy in queue order so the ring restarts at index 0
                    for (int i = 0; i < size; i++) {
                        // Example: capacity 4, head 3, size 2. Slots 3 and 0 move to slots 0 and
                        // 1.
                        newItems[i] = items[(head + i) % items.length];
                    }
                    items = newItems;
                    head = 0;
                    capacity = cap;
                }
            }
        }
    }

    /**
     * get the number of enqueued objects waiting to be processed
     *
     * @return
     */
    public int getSize() {
        return size;
    }

    /**
     * close the thread, if several threads call it simultaneously
     * no effects would be caused. Cautions should be taken
     *  that the time between
     * subsequent calling is long enough, otherwise, danger 
     * would not be eliminated.
     *
     *
     */
    public void close2() {
        // Set before waking the waiters so their loops see it and leave. Items still queued are
        // never processed, because run checks closed before taking one.
        closed = true;
        synchronized (spaceLock) {
            spaceLock.notifyAll();
        }
        synchronized (itemLock) {
            itemLock.notify();
        }
    }

    /**
     * put an object into the queue
     *
     * @param item
     */
    public void put(Object item) {
        // Items put after close are dropped without notice.
        if (closed) return;

        synchronized (spaceLock) {
            // The loop re-checks after every wakeup. Interrupts are swallowed and waiting resumes.
            while (size == items.length && !closed) { // queue is full
                try {
                    spaceLock.wait();
                } catch (Exception e) {
                }
            }

            if (!closed) {
                synchronized (itemLock) {
                    // The tail slot wraps. With head 8, size 3 and length 10, the item goes to
                    // index 1.
                    items[(head + (size)) % items.length] = item;
                    size++;
                    itemLock.notify();
                }
            }
        }
    }

    /**
     * implement this method to process the dequeued msg
     *
     * @param item  the dequeued obj
     * @return true if continue, false if want to stop
     */
    abstract public boolean process(Object item);


    /**
     * The main loop 
     */
    public void run() {
        boolean doRun = true;
        while (doRun) {
            Object item = null;

            synchronized (itemLock) {
                while (size == 0 && !closed) {
                    try {
                        itemLock.wait();
                    } catch (InterruptedException e) {
                    }
                }

                if (!closed) {
                    item = items[head];
                    items[head] = null;
                    head++;
                    size--;
                    // head cycles in the queue circularly
                    if (head == items.length) {
                        head = 0;
                    }
                }
            }

            // Wakes one putter waiting for space. This happens after itemLock is released, keeping
            // the lock order.
            synchronized (spaceLock) {
                spaceLock.notify();
            }

            // process runs outside both locks, so producers are not blocked meanwhile. Once it
            // returns false the loop ends, and queued items are no longer taken.
            if (!closed) {
                doRun = process(item);
            } else {
                doRun = false;
            }
            item = null; // make sure it can be GCed
        }
    }

}
