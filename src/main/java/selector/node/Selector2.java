package selector.node;

import java.io.StringReader;
import java.util.EmptyStackException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * A JMS selector parsed into a node tree. A message matches when the tree evaluates to TRUE over
 * its properties and the header fields JMSDeliveryMode ('PERSISTENT' or 'NON_PERSISTENT'),
 * JMSPriority, JMSMessageID, JMSTimestamp, JMSCorrelationID and JMSType.
 */
public class Selector2 implements MessageSelector {

    private String expression;
    private SelectorNode root;

    public void parse(String selector) throws QueueException, SelectorSyntaxException {
        SqlConditionParser parser = new SqlConditionParser(new StringReader(selector));
        parser.parseConditionalExpr();
        root = parser.tracker.rootNode();
        expression = selector;
    }

    public String getExpression() {
        return expression;
    }

    public boolean matches(Message message) {
        Hashtable properties = new Hashtable();
        try {
            for (Enumeration e = message.getPropertyNames(); e.hasMoreElements(); ) {
                String name = (String)e.nextElement();
                put(properties, name, message.getObjectProperty(name));
            }
            put(properties, "JMSDeliveryMode",
                    message.getJMSDeliveryMode() == DeliveryMode.PERSISTENT ? "PERSISTENT" : "NON_PERSISTENT");
            put(properties, "JMSPriority", Integer.valueOf(message.getJMSPriority()));
            put(properties, "JMSMessageID", message.getJMSMessageID());
            put(properties, "JMSTimestamp", Long.valueOf(message.getJMSTimestamp()));
            put(properties, "JMSCorrelationID", message.getJMSCorrelationID());
            put(properties, "JMSType", message.getJMSType());
        } catch (JMSException e) {
            return false;
        }
        Stack stack = new Stack();
        try {
            root.interpret(stack, properties);
            return Boolean.TRUE.equals(stack.pop());
        } catch (EmptyStackException e) {
            // a node that failed pushed no value
            return false;
        }
    }

    /** Stores a value with integers as Long and floats as Double, as the nodes compute. */
    private static void put(Hashtable properties, String name, Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            value = Long.valueOf(((Number)value).longValue());
        else if (value instanceof Float)
            value = Double.valueOf(((Number)value).doubleValue());
        if (value != null)
            properties.put(name, value);
    }
}
