package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A message property or header field; unknown when the message has none.
 */
public class IdentifierNode extends SelectorNode
{
    private String name;
    
    public IdentifierNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        Object value = properties.get(name);
        stack.push(value == null ? new NullBoolean() : value);
    }
    
    public void setName(String value)
    {
        name = value;
    }
    
    public String getName()
    {
        return name;
    }
}
