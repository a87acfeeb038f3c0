/*
 * Evaluates both children with no short cut and pushes their three-valued OR: TRUE if either is
 * TRUE, FALSE if both are FALSE, otherwise unknown.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * Three-valued OR of its two conditions.
 */
public class OrNode extends SelectorNode
{
    public OrNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        stack.push(logic(value(0, stack, properties), value(1, stack, properties), false));
    }
}
