/*
 * Evaluates both children through value and pushes what logic returns with the flag true, the flag
 * BetweenNode passes for its AND form.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Three-valued AND of its two conditions.
 */
public class AndNode extends SelectorNode
{
    public AndNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(logic(value(0, stack, properties), value(1, stack, properties), true));
    }
}
