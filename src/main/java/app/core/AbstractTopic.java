package app.core;

import java.util.LinkedList;

/**
 * A blocking queue of commands, taken in the order they were published by the pool task that
 * extends it. After stop, publish drops its command and take answers null.
 */
public abstract class AbstractTopic {
    private LinkedList commands = new LinkedList();
    private boolean stopped = false;

    public synchronized void publish(Object command) {
        if (stopped)
            return;
        commands.addLast(command);
        notify();
    }

    public synchronized Object take() {
        while (!stopped && commands.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                return null;
            }
        }
        return stopped ? null : commands.removeFirst();
    }

    public synchronized void stop() {
        stopped = true;
        commands.clear();
        notifyAll();
    }
}
