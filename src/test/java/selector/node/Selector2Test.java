/*
 * Checks Selector2 against a table of selectors, messages and expected results, and checks that
 * malformed selectors are refused with the right exception. message builds each test message as a
 * dynamic proxy that answers from two maps instead of a real JMS message. Each table case gets a
 * freshly parsed selector whose matches result is compared with the expected boolean.
 */
package selector.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Message;

import org.junit.Test;

public class Selector2Test {

    /** A message whose properties (and JMS... headers) are the given name/value pairs. */
    private static Message message(Object... pairs) {
        // Names starting with "JMS" go to headers, all others to props.
        final Map<String, Object> props = new HashMap<String, Object>();
        final Map<String, Object> headers = new HashMap<String, Object>();
        // Default headers let header-only selectors be tested; a pair passed by the caller
        // replaces them.
        headers.put("JMSDeliveryMode", DeliveryMode.PERSISTENT);
        headers.put("JMSPriority", 4);
        headers.put("JMSTimestamp", 5L);
        for (int i = 0; i < pairs.length; i += 2)
            (((String)pairs[i]).startsWith("JMS") ? headers : props).put((String)pairs[i], pairs[i + 1]);
        // getPropertyNames enumerates the property names, getObjectProperty returns a value or
        // null, and any other method returns the header under its name minus its first three
        // letters: getJMSPriority looks up "JMSPriority" and gives 4.
        return (Message)Proxy.newProxyInstance(Message.class.getClassLoader(), new Class[] {Message.class},
            (proxy, method, args) -> method.getName().equals("getPropertyNames") ? Collections.enumeration(props.keySet())
                : method.getName().equals("getObjectProperty") ? props.get(args[0])
                : headers.get(method.getName().substring(3)));
    }

    /**
     * Each row holds a selector, a message and the expected match. A missing property is unknown,
     * so "NOT (a = 1)" with no a is false, while "NOT (s = 1)" with string "1" is true because
     * comparing a string with a number is false. Integer 5 / 2 gives 2 but 5.0 / 2 gives 2.5, and
     * "a / 0 = 1 OR t = 1" holds through t. JMSDeliveryMode is compared as 'PERSISTENT' though the
     * header holds the int constant.
     */
    private static final Object[][] CASES = {
        {"a = 1", message("a", 1), true},
        {"s IN ('x') OR t = 1", message("s", 5, "t", 1), true},
        {"a = 1", message("a", 2), false},
        {"a = 1", message(), false},
        {"a <> 1", message("a", 2), true},
        {"a > 1 AND a >= 2 AND a < 3 AND a <= 2", message("a", 2), true},
        {"a > 2 OR a < 2", message("a", 2), false},
        {"a = 1.0", message("a", 1), true},
        {"a = 1.5E1", message("a", 15L), true},
        {"s = 1", message("s", "1"), false},
        {"NOT (s = 1)", message("s", "1"), true},
        {"NOT (a = 1)", message("a", 2), true},
        {"NOT (a = 1)", message(), false},
        {"a = 1 OR b = 2", message("b", 2), true},
        {"NOT (a = 1 AND b = 2)", message("b", 3), true},
        {"NOT (a = 1 OR b = 2)", message("b", 3), false},
        {"a + 2 * 3 = 7 AND a - 1 = 0", message("a", 1), true},
        {"a / 2 = 2", message("a", 5), true},
        {"a / 2 = 2.5", message("a", 5.0), true},
        {"-a = -3 AND +a = 3", message("a", 3), true},
        {"-a = 1 OR t = 1", message("t", 1), true},
        {"a / 0 = 1 OR t = 1", message("a", 1, "t", 1), true},
        {"s = 'it''s'", message("s", "it's"), true},
        {"f = TRUE AND g = false", message("f", true, "g", false), true},
        {"s LIKE 'a_c%'", message("s", "abcdef"), true},
        {"s LIKE 'a_c%'", message("s", "abdef"), false},
        {"s NOT LIKE 'a%'", message("s", "bc"), true},
        {"s NOT LIKE 'a%'", message(), false},
        {"s LIKE 'a\\_%' ESCAPE '\\'", message("s", "a_b"), true},
        {"s LIKE 'a\\_%' ESCAPE '\\'", message("s", "abb"), false},
        {"s IN ('x', 'y')", message("s", "y"), true},
        {"s IN ('x', 'y')", message("s", "z"), false},
        {"s NOT IN ('x')", message("s", "z"), true},
        {"s NOT IN ('x') OR t = 1", message("t", 1), true},
        {"a BETWEEN 1 AND 3", message("a", 2), true},
        {"a BETWEEN 1 AND 3", message("a", 4), false},
        {"a NOT BETWEEN 1 AND 3", message("a", 4), true},
        {"a NOT BETWEEN 1 AND 3", message(), false},
        {"a IS NULL", message(), true},
        {"a IS NOT NULL", message("a", 1), true},
        {"s like 'a%' and a between 1 and 3", message("s", "ab", "a", 1), true},
        {"JMSPriority > 3 AND JMSTimestamp = 5 AND JMSDeliveryMode = 'PERSISTENT'", message(), true},
        {"JMSType = 't' AND JMSMessageID = 'ID:1' AND JMSCorrelationID IS NULL",
            message("JMSType", "t", "JMSMessageID", "ID:1"), true},
    };

    @Test
    public void selectorsMatchMessagesAsJmsSays() throws Exception {
        for (Object[] c : CASES) {
            // A new Selector2 per case keeps nothing from an earlier parse.
            Selector2 selector = new Selector2();
            selector.parse((String)c[0]);
            // The selector text is the assertion message, so a failure names its case.
            assertEquals((String)c[0], c[2], selector.matches((Message)c[1]));
        }
    }

    @Test
    public void malformedSelectorsAreRefused() {
        // Grammar errors must surface as QueueException with a message starting "Encountered".
        String[] parse = {"a = ", "a LIKE 5", "a IN ()", "a BETWEEN 1", "a = 1 b", "s LIKE 'a' ESCAPE b"};
        for (String s : parse) {
            try {
                new Selector2().parse(s);
                fail(s);
            } catch (QueueException e) {
                assertEquals(s, true, e.getMessage().startsWith("Encountered"));
            }
        }
        // Errors in the tokens themselves must surface as SelectorSyntaxException; a
        // QueueException here fails the test.
        String[] lexical = {"a = #", "s = 'open", "a = 1e"};
        for (String s : lexical) {
            try {
                new Selector2().parse(s);
                fail(s);
            } catch (QueueException e) {
                fail(s + " " + e);
            } catch (SelectorSyntaxException e) {
            }
        }
    }
}
