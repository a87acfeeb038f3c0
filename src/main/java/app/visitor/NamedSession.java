/*
 * Pairs a name with a QueueDestination. Through accept it reaches EntityVisitor's NamedSession
 * overload, so visitors can tell sessions apart from producers that hold the same data.
 */
package app.visitor;

import com.evvodex.jms.QueueDestination;
import java.io.Serializable;

/**
 * Sticks a name on a QueueDestination
 */
public class NamedSession
    implements Visitable, Serializable {
    String name;
    QueueDestination connection;

    public NamedSession(String n,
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
