package selector.node;

import javax.jms.Message;

/**
 * A parsed JMS message selector.
 */
public interface MessageSelector {

    /** The selector text as given. */
    String getExpression();

    /** True if the selector is true for the message; false if it is false or unknown. */
    boolean matches(Message message);
}
