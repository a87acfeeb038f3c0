package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A literal of the selector; setValue takes the token image and getValue gives the value pushed.
 */
public abstract class LiteralNode extends SelectorNode
{
    protected Object value;
    
    public LiteralNode(int i)
    {
        super(i);
    }
    
    public abstract void setValue(String image);
    
    public Object getValue()
    {
        return value;
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(value);
    }
}
