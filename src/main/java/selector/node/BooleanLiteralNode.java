package selector.node;

/**
 * TRUE or FALSE, as a Boolean.
 */
public class BooleanLiteralNode extends LiteralNode
{
    public BooleanLiteralNode(int i)
    {
        super(i);
    }
    
    public void setValue(String image)
    {
        value = Boolean.valueOf(image);
    }
}
