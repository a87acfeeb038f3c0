package dispatch;

import java.util.ArrayList;

/**
 * Routes incoming requests to the sink in the slot the request names. Slot 0 is set with setSink;
 * a removed slot is emptied, so the other slots keep their index.
 */
public abstract class ConnectionBase {
    ArrayList sinks = new ArrayList();
    PacketHandler packetHandler;

    public void setPacketHandler(PacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }

    public synchronized void setSink(MessageSink sink) {
        if (sinks.isEmpty()) {
            sinks.add(sink);
        } else {
            sinks.set(0, sink);
        }
    }

    /**
     * The index registerSink will hand out next.
     */
    public synchronized int nextId() {
        return sinks.size();
    }

    public synchronized int registerSink(MessageSink sink) {
        sinks.add(sink);
        return sinks.size() - 1;
    }

    public synchronized MessageSink get(int index) {
        return (index >= 0 && index < sinks.size()) ? (MessageSink) sinks.get(index) : null;
    }

    public synchronized void remove(int index) {
        if (index >= 0 && index < sinks.size()) {
            sinks.set(index, null);
        }
    }

    public synchronized int size() {
        return sinks.size();
    }

    /**
     * A request for an empty slot is answered with an error, so its sender does not wait.
     */
    public void handleRequest(Acknowledgement request) {
        request.setPacketHandler(packetHandler);
        MessageSink sink = get(request.getSinkIndex());
        if (sink != null) {
            sink.deliver(request);
        } else {
            request.refuse("No receiver in slot " + request.getSinkIndex());
        }
    }
}
