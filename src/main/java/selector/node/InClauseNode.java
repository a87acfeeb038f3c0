/*
 * Evaluates an IN test of a message selector. Child 0 pushes the tested value and child 1 pushes
 * the list as a String array, and interpret() replaces both with one Boolean, or with NullBoolean
 * when the value is null or evaluation fails. setNegated turns the node into NOT IN, and dump()
 * writes the tree only at debug level 1.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

public class InClauseNode extends SelectorNode
{
    /**
     * Set by setNegated; inverts the final match result.
     */
    private boolean negated = false;
    
    public InClauseNode(int i)
    {
        super(i);
    }
    
    public InClauseNode(SqlConditionParser p, int i)
    {
        super(p, i);
    }
    
    public void dump(String p)
    {
        if(DebugLog.getDebugLevel()==1)
        {
            DebugLog.trace("IMInClauseNode.dump(): enther method");
            DebugLog.trace("IMInClauseNode.dump(): not value: " + negated);
            DebugLog.trace("IMInClauseNode.dump(): identifier is: " + ((IdentifierNode)getChild(0)).getName());
            ValueListNode valuelist = (ValueListNode)getChild(1);
            for(int i=0; i<valuelist.getValueCount(); i++)
            {
                DebugLog.trace("IMInClauseNode.dump(): value in the valuelist: " + ((LiteralNode) valuelist.getChild(i)).getValue());
            }
            super.dump(p);
            DebugLog.trace("IMInClauseNode.dump(): leave method");
        }        
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        // Stack size before evaluation, restored in the catch block so that a failure leaves one
        // NullBoolean in place of whatever the children pushed.
        int depth = stack.size();
        try
        {
            if(DebugLog.getDebugLevel()==1)
            {
                DebugLog.trace("IMInClauseNode.interpret(): enter method");
            }
            Boolean result          = null;
            
            // The loop bound comes from the list node, not from the popped array. A shorter array
            // throws and is caught below, where a NullBoolean is pushed.
            int valueNumber=((ValueListNode)getChild(1)).getValueCount();
            String[] result1 = new String[valueNumber];
            
            getChild(0).interpret(stack, properties);
            getChild(1).interpret(stack, properties);
            
            // The list is popped first because child 1 pushed it last; the array allocated above
            // is replaced here.
            result1 = (String[])stack.pop();
            
            // Tested value pushed by child 0.
            Object value1 = stack.pop();
            
            // A null tested value gives an unknown result rather than false, even for NOT IN.
            if(value1 instanceof NullBoolean)
            {
                if(DebugLog.getDebugLevel()==1)
                {
                    DebugLog.trace("IMInClauseNode.interpret(): a null value is returned");
                }
                
                stack.push(new NullBoolean());
                
                if(DebugLog.getDebugLevel()==1)
                {
                    DebugLog.trace("IMInClauseNode.interpret(): leave method");
                }
                return;
            }
            
            // A non-null operand must be a String. Otherwise the cast fails and a NullBoolean is pushed.
            String value = (String)value1;
            
            // Compares with String.equals, so matching is case-sensitive, and the first match ends
            // the search. Example: value "red" against {"red", "blue"} yields true, or false when
            // negated.
            for(int i=0; i<valueNumber; i++)
            {
                if(value.equals(result1[i]))
                {
                    result = new Boolean(true);
                    break;
                }
            }
            
            // No match gives false, which negation turns into true.
            if(result == null)
                result = new Boolean(false);
            if(negated)
            {
                result = new Boolean(! result.booleanValue());
            }
            
            stack.push(result);
            
            
            if(DebugLog.getDebugLevel()==1)
            {
                DebugLog.trace("IMInClauseNode.interpret(): the result is " + result.booleanValue());
                DebugLog.trace("IMInClauseNode.interpret(): leave method");
            }
        }    catch(Exception exception)
        {
            System.err.println("Exception caught " + exception);
            exception.printStackTrace();
            stack.setSize(depth);
            stack.push(new NullBoolean());
        }
    }
    
    public void setNegated(boolean value) 
    {
        negated = value;
    }
    
}
