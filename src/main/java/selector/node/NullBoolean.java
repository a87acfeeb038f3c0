package selector.node;

/**
 * The SQL unknown value: what a missing property evaluates to, and the result of any operation
 * on it.
 */
public class NullBoolean {

    public String toString() {
        return "NULL";
    }
}
