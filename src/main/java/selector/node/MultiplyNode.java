/*
 * Pushes the product of child 0 and child 1 through arithmetic: a Long when both are Long, else a
 * Double, and unknown for a non-number.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Product of its two operands.
 */
public class MultiplyNode extends SelectorNode
{
    public MultiplyNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(arithmetic(value(0, stack, properties), value(1, stack, properties), '*'));
    }
}
