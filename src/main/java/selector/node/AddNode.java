/*
 * Evaluates child 0, then child 1, through value, and pushes onto the stack what arithmetic
 * returns for the operator '+'.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Sum of its two operands.
 */
public class AddNode extends SelectorNode
{
    public AddNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(arithmetic(value(0, stack, properties), value(1, stack, properties), '+'));
    }
}
