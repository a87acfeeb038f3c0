package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * NOT of its condition; only made when the selector says NOT.
 */
public class PrimaryCondNode extends SelectorNode
{
    public PrimaryCondNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        Object value = value(0, stack, properties);
        stack.push(value instanceof Boolean ? Boolean.valueOf(!((Boolean)value).booleanValue()) : (Object)new NullBoolean());
    }
}
