package selector.node;

/**
 * A quoted string literal; '' inside stands for one quote.
 */
public class StringLiteralNode extends LiteralNode
{
    public StringLiteralNode(int i)
    {
        super(i);
    }
    
    public void setValue(String image)
    {
        value = image.substring(1, image.length() - 1).replaceAll("''", "'");
    }
}
