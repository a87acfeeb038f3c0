package selector.node;

/**
 * A selector holds a character or an unclosed string that starts no token.
 */
public class SelectorSyntaxException extends RuntimeException {

    public SelectorSyntaxException(String message) {
        super(message);
    }
}
