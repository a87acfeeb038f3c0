/*
 * Evaluates child 0, then child 1, through value, and pushes onto the stack what arithmetic
 * returns for the operator '/'.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Quotient of its two operands.
 */
public class DivideNode extends SelectorNode
{
    public DivideNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(arithmetic(value(0, stack, properties), value(1, stack, properties), '/'));
    }
}
