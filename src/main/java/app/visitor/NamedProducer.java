/*
 * Pairs a name with a QueueDestination. Through accept it reaches EntityVisitor's NamedProducer
 * overload, so visitors can tell producers apart from sessions that hold the same data.
 */
package app.visitor;

import com.evvodex.jms.QueueDestination;
import java.io.Serializable;

/**
 * Sticks a name on a QueueDestination
 */
public class NamedProducer
    implements Visitable, Serializable {
    String name;
    QueueDestination connection;

    public NamedProducer(String n,
                         QueueDestination c) {
        name = n;
        connection = c;
    }

    public String getName() {
        return name;
    }

    public QueueDestination getConnection() {
        return connection;
    }

    public void accept(EntityVisitor v) {
        v.visit(this);
    }
}
