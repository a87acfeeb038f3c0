package dispatch;

/**
 * Takes the requests a connection routes to one of its slots.
 */
public interface MessageSink {
    public void deliver(Acknowledgement request);
}
