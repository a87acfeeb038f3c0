package selector.node;

import java.util.Hashtable;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * "identifier [NOT] LIKE pattern [ESCAPE 'c']": '_' stands for any one character, '%' for any
 * sequence, and the escape character makes the next one literal. Unknown unless the identifier
 * is a string.
 */
public class LikeNode extends SelectorNode
{
    private boolean not = false;
    private String escape;
    private Pattern regex;
    
    public LikeNode(int i)
    {
        super(i);
    }
    
    public void interpret(Stack stack, Hashtable properties)
    {
        Object value = value(0, stack, properties);
        if (!(value instanceof String))
        {
            stack.push(new NullBoolean());
            return;
        }
        if (regex == null)
            regex = compile((String)((LiteralNode)getChild(1)).getValue());
        stack.push(Boolean.valueOf(regex.matcher((String)value).matches() != not));
    }
    
    private Pattern compile(String pattern)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < pattern.length(); i++)
        {
            char c = pattern.charAt(i);
            if (escape != null && c == escape.charAt(1) && i + 1 < pattern.length())
                buf.append(Pattern.quote(pattern.substring(++i, i + 1)));
            else if (c == '%')
                buf.append(".*");
            else if (c == '_')
                buf.append('.');
            else
                buf.append(Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(buf.toString(), Pattern.DOTALL);
    }
    
    public void setNot(boolean value)
    {
        not = value;
    }
    
    /**
     * Takes the quoted escape literal as scanned, e.g. '\'.
     */
    public void setEscape(String image)
    {
        escape = image;
    }
}
