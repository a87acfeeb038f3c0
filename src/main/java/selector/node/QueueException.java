package selector.node;

/**
 * A selector does not follow the grammar. The message names the token found and the tokens that
 * were expected there.
 */
public class QueueException extends Exception {

    /** The last token read successfully; the offending one is its next. */
    public Token currentToken;
    public int[][] expectedTokenSequences;
    public String[] tokenImage;

    public QueueException() {
    }

    public QueueException(Token currentToken, int[][] expectedTokenSequences, String[] tokenImage) {
        this.currentToken = currentToken;
        this.expectedTokenSequences = expectedTokenSequences;
        this.tokenImage = tokenImage;
    }

    public String getMessage() {
        if (currentToken == null) return super.getMessage();
        StringBuffer buf = new StringBuffer();
        Token tok = currentToken.next;
        buf.append("Encountered \"").append(tok.kind == 0 ? tokenImage[0] : tok.image);
        buf.append("\" at line ").append(tok.beginLine).append(", column ").append(tok.beginColumn);
        buf.append(".\nWas expecting one of:");
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            buf.append("\n    ");
            for (int j = 0; j < expectedTokenSequences[i].length; j++)
                buf.append(tokenImage[expectedTokenSequences[i][j]]).append(' ');
        }
        return buf.toString();
    }
}
