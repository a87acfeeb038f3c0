/*
 * Applies a unary sign to the value that its single child pushes onto the selector stack. Long and
 * Double values are negated when setNegative(true) has been called, Boolean and String values are
 * pushed back unchanged, and a NullBoolean operand yields a NullBoolean. dump() reports the sign
 * flag only at debug level 1.
 */
package selector.node;

import java.util.Hashtable;
import java.util.Stack;

public class UnaryExprNode extends SelectorNode
{
    /**
     * True for a leading minus; only numeric operands are affected.
     */
    private boolean negative = false;
    
    public UnaryExprNode(int i)
    {
        super(i);
    }
    
    public UnaryExprNode(SqlConditionParser p, int i)
    {
        super(p, i);
    }
    
    public void dump(String p)
    {
        if(DebugLog.getDebugLevel()==1)
        {
            DebugLog.trace("IMUnaryExprNode.dump(): enter method");
            DebugLog.trace("IMUnaryExprNode.dump(): isNegative value: "+negative);
            super.dump(p);
            DebugLog.trace("IMUnaryExprNode.dump(): leave method");
        }        
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        try
        {
            if(DebugLog.getDebugLevel()==1)
            {
                DebugLog.trace("IMUnaryExprNode.interpret(): enter method");
            }
            Boolean bResult          = null;
            Long iResult             = null;
            Double dResult           = null;
            String sResult           = null;
            
            getChild(0).interpret(stack, properties);
            
            // The child's result is popped and replaced by this node's result.
            Object value = stack.pop();
            
            
            // a null operand yields a null result
            if(value instanceof NullBoolean)
            {
                if(DebugLog.getDebugLevel()==1)
                {
                    DebugLog.trace("IMUnaryExprClauseNode.interpret(): a null value is returned");
                }
                
                stack.push(new NullBoolean());
                
                if(DebugLog.getDebugLevel()==1)
                {
                    DebugLog.trace("IMUnaryExprClauseNode.interpret(): leave method");
                }
                
                return;
            }
            // Integers are negated by multiplying by -1: 7 becomes -7, while Long.MIN_VALUE wraps
            // back to itself.
            if(value.getClass().getName().equalsIgnoreCase("java.lang.Long"))
            {
                if(negative)
                {
                    iResult = new Long((-1)*((Long)value).longValue());
                }
                else
                {
                    iResult = new Long(((Long)value).longValue());
                }
                
                stack.push(iResult);
            }
            else if(value.getClass().getName().equalsIgnoreCase("java.lang.Double"))
            {
                // Doubles are negated the same way: 2.5 becomes -2.5, and 0.0 becomes -0.0.
                if(negative)
                {
                    dResult = new Double((-1)*((Double)value).doubleValue());
                }
                else
                {
                    dResult = new Double(((Double)value).doubleValue());
                }                
                stack.push(dResult);
            }
            
            else if(value.getClass().getName().equalsIgnoreCase("java.lang.Boolean"))
            {
                // Booleans pass through; the sign flag is not applied to them.
                bResult = new Boolean(((Boolean)value).booleanValue());
                
                stack.push(bResult);
            }
            else if(value.getClass().getName().equalsIgnoreCase("java.lang.String"))
            {
                // Strings are copied unchanged, with the sign flag ignored as for Booleans.
                String temp = (String)value;
                sResult = new String(temp);
                
                stack.push(sResult);
            }
            
            if(DebugLog.getDebugLevel()==1)
            {
                DebugLog.trace("IMUnaryExprNode.interpret(): leave method");
            }
        }
        catch(Exception exception)
        {
            System.err.println("Exception caught " + exception);
            exception.printStackTrace();
        }
    }
    
    /**
     * Set while the tree is built and read on every interpret() call.
     */
    public void setNegative(boolean value) 
    {
        negative = value;
    }
}
