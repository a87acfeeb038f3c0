/*
 * Pushes TRUE when its child evaluates to unknown, as a missing property does, else FALSE; setNot
 * flips the test, so IS NOT NULL gives the opposite.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * "identifier IS [NOT] NULL"; never unknown.
 */
public class IsNode extends SelectorNode
{
    private boolean not = false;
    
    public IsNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(Boolean.valueOf(value(0, stack, properties) instanceof NullBoolean != not));
    }
    
    public void setNot(boolean value)
    {
        not = value;
    }
}
