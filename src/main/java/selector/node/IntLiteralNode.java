package selector.node;

/**
 * An exact numeric literal, as a Long.
 */
public class IntLiteralNode extends LiteralNode
{
    public IntLiteralNode(int i)
    {
        super(i);
    }
    
    public void setValue(String image)
    {
        value = Long.valueOf(image);
    }
}
