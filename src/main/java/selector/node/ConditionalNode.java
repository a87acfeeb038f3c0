package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * The root of a parsed selector; its value is that of the whole condition.
 */
public class ConditionalNode extends SelectorNode
{
    public ConditionalNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        getChild(0).interpret(stack, properties);
    }
}
