package selector.node;

/**
 * One token of a selector: its kind (see ParserConstants), its text and where it starts. The
 * parser links the tokens it has read through next.
 */
public class Token {

    public int kind;
    public int beginLine, beginColumn;
    public String image;
    public Token next;
}
