package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * "x [NOT] BETWEEN lo AND hi", as x >= lo AND x <= hi, or x < lo OR x > hi.
 */
public class BetweenNode extends SelectorNode
{
    private boolean not = false;
    
    public BetweenNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        Object x = value(0, stack, properties);
        Object lo = value(1, stack, properties);
        Object hi = value(2, stack, properties);
        stack.push(not ? logic(compare(x, lo, "<"), compare(x, hi, ">"), false)
                : logic(compare(x, lo, ">="), compare(x, hi, "<="), true));
    }
    
    public void setNot(boolean value)
    {
        not = value;
    }
}
