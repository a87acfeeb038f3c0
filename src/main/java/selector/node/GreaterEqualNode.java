/*
 * Evaluates child 0, then child 1, and pushes compare's >= result: false for non-numbers, unknown
 * if either side is unknown.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Compares its two operands with &gt;=.
 */
public class GreaterEqualNode extends SelectorNode
{
    public GreaterEqualNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(compare(value(0, stack, properties), value(1, stack, properties), ">="));
    }
}
