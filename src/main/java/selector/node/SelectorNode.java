package selector.node;

import java.util.Hashtable;
import java.util.Stack;

/**
 * A node of a parsed selector. interpret evaluates it against the message properties and pushes
 * exactly one value: a Long, Double, String, Boolean, String[] or NullBoolean (SQL unknown).
 */
public abstract class SelectorNode
{
    protected SelectorNode[] children = new SelectorNode[0];
    protected int id;
    
    public SelectorNode(int i)
    {
        id = i;
    }
    
    public SelectorNode(SqlConditionParser p, int i)
    {
        this(i);
    }
    
    public void addChild(SelectorNode n, int i)
    {
        if (i >= children.length)
        {
            SelectorNode[] c = new SelectorNode[i + 1];
            System.arraycopy(children, 0, c, 0, children.length);
            children = c;
        }
        children[i] = n;
    }
    
    public SelectorNode getChild(int i)
    {
        return children[i];
    }
    
    public void dump(String prefix)
    {
        DebugLog.trace(prefix + getClass().getName() + " " + id);
        for (int i = 0; i < children.length; i++)
            children[i].dump(prefix + " ");
    }
    
    public abstract void interpret(Stack stack, Hashtable properties);
    
    /**
     * Evaluates child i and returns what it pushed.
     */
    protected Object value(int i, Stack stack, Hashtable properties)
    {
        getChild(i).interpret(stack, properties);
        return stack.pop();
    }
    
    /**
     * Three-valued AND (and set) or OR of two Boolean or NullBoolean values.
     */
    static Object logic(Object a, Object b, boolean and)
    {
        Boolean decisive = Boolean.valueOf(!and);
        if (decisive.equals(a) || decisive.equals(b))
            return decisive;
        if (a instanceof Boolean && b instanceof Boolean)
            return Boolean.valueOf(and);
        return new NullBoolean();
    }
    
    /**
     * Compares with op ("<", "<=", ">", ">=", "=" or "<>"): numbers with numbers, strings and
     * booleans with their own kind by = and <> only. Unknown if either value is unknown, false
     * for any other pair.
     */
    static Object compare(Object a, Object b, String op)
    {
        if (a instanceof NullBoolean || b instanceof NullBoolean)
            return new NullBoolean();
        boolean lt = false, eq, gt = false;
        if (a instanceof Long && b instanceof Long)
        {
            long x = ((Long)a).longValue(), y = ((Long)b).longValue();
            lt = x < y; eq = x == y; gt = x > y;
        }
        else if (a instanceof Number && b instanceof Number)
        {
            double x = ((Number)a).doubleValue(), y = ((Number)b).doubleValue();
            lt = x < y; eq = x == y; gt = x > y;
        }
        else if ((a instanceof String || a instanceof Boolean) && a.getClass() == b.getClass()
                && (op.equals("=") || op.equals("<>")))
            eq = a.equals(b);
        else
            return Boolean.FALSE;
        if (op.equals("<")) return Boolean.valueOf(lt);
        if (op.equals("<=")) return Boolean.valueOf(lt || eq);
        if (op.equals(">")) return Boolean.valueOf(gt);
        if (op.equals(">=")) return Boolean.valueOf(gt || eq);
        if (op.equals("=")) return Boolean.valueOf(eq);
        return Boolean.valueOf(!eq);
    }
    
    /**
     * Applies op ('+', '-', '*' or '/') with Java numeric promotion. Unknown if a value is not a
     * number or on integer division by zero.
     */
    static Object arithmetic(Object a, Object b, char op)
    {
        if (!(a instanceof Number) || !(b instanceof Number))
            return new NullBoolean();
        if (a instanceof Long && b instanceof Long)
        {
            long x = ((Long)a).longValue(), y = ((Long)b).longValue();
            if (op == '/' && y == 0)
                return new NullBoolean();
            return Long.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y);
        }
        double x = ((Number)a).doubleValue(), y = ((Number)b).doubleValue();
        return Double.valueOf(op == '+' ? x + y : op == '-' ? x - y : op == '*' ? x * y : x / y);
    }
}
