package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * The string list of an IN clause; pushes its values as a String[].
 */
public class ValueListNode extends SelectorNode
{
    private int count;
    
    public ValueListNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        String[] values = new String[count];
        for (int i = 0; i < count; i++)
            values[i] = (String)value(i, stack, properties);
        stack.push(values);
    }
    
    public void setCount(int value)
    {
        count = value;
    }
    
    public int getValueCount()
    {
        return count;
    }
}
