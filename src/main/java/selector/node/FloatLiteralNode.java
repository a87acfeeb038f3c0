package selector.node;

/**
 * An approximate numeric literal, as a Double.
 */
public class FloatLiteralNode extends LiteralNode
{
    public FloatLiteralNode(int i)
    {
        super(i);
    }
    
    public void setValue(String image)
    {
        value = Double.valueOf(image);
    }
}
