package event;

import java.util.EventObject;

import javax.jms.QueueConnection;

/**
 * The monitor's connection has changed; the connection is null after a disconnect.
 */
public class ConnectionEvent extends EventObject {
    private transient QueueConnection connection;

    public ConnectionEvent(Object source, QueueConnection connection) {
        super(source);
        this.connection = connection;
    }

    public QueueConnection getConnection() {
        return connection;
    }
}
