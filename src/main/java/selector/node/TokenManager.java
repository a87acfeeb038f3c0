/*
 * Turns a CharStream into Tokens one nextToken call at a time. Each call skips whitespace, picks
 * the token class from the first character, and reads on until it has gone one character past the
 * token. It then backs up over that character and takes the image from the stream between the
 * start and the current position. Identifiers are then checked against the keyword list. lastKind
 * carries each token's kind into the next call, so a quoted literal right after ESCAPE gets its
 * own kind.
 */
package selector.node;

/**
 * Lexer of the selector grammar. Keywords and TRUE/FALSE are matched without regard to case. The
 * quoted literal right after ESCAPE is of kind ESCAPE_CHAR, every other one is a STRING_LITERAL.
 * A character that starts no token, or an unclosed string, raises SelectorSyntaxException.
 */
public class TokenManager implements ParserConstants {

    /**
     * The order must follow ParserConstants: entry i becomes kind AND + i, so "OR" at index 7
     * gives 12.
     */
    private static final String[] keywords = {"AND", "BETWEEN", "IN", "IS", "LIKE", "NOT", "NULL", "OR", "ESCAPE"};

    private CharStream input;
    private int lastKind;

    public TokenManager(CharStream stream) {
        reInit(stream);
    }

    public void reInit(CharStream stream) {
        input = stream;
        lastKind = EOF;
    }

    public Token nextToken() {
        int c = input.readChar();
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f')
            c = input.readChar();
        // getPosition is already past c, so begin points at the token's first character.
        int begin = input.getPosition() - 1;
        Token t = new Token();
        if (c == -1) {
            t.kind = EOF;
            begin++;
        } else if (Character.isJavaIdentifierStart((char)c)) {
            while (c != -1 && Character.isJavaIdentifierPart((char)c))
                c = input.readChar();
            t.kind = ID;
        } else if (isDigit(c) || c == '.') {
            int digits = 0;
            t.kind = INTEGER_LITERAL;
            for (; isDigit(c); c = input.readChar()) digits++;
            if (c == '.') {
                t.kind = FLOATING_POINT_LITERAL;
                for (c = input.readChar(); isDigit(c); c = input.readChar()) digits++;
            }
            // A lone "." reads no digits and is rejected; "12" stays INTEGER_LITERAL, and "1.5" or
            // "1e5" becomes FLOATING_POINT_LITERAL.
            if (digits == 0) error(begin);
            if (c == 'e' || c == 'E') {
                t.kind = FLOATING_POINT_LITERAL;
                c = input.readChar();
                if (c == '+' || c == '-') c = input.readChar();
                // An exponent needs at least one digit after its optional sign, so "1e" or "1e+"
                // is an error.
                if (!isDigit(c)) error(begin);
                while (isDigit(c)) c = input.readChar();
            }
        } else if (c == '\'') {
            do {
                c = input.readChar();
                while (c != '\'' && c != -1) c = input.readChar();
                if (c == -1) error(begin);
                c = input.readChar();
            } while (c == '\'');
            t.kind = lastKind == ESCAPE ? ESCAPE_CHAR : STRING_LITERAL;
        } else {
            int next = input.readChar();
            switch (c) {
            case '<': t.kind = next == '=' ? 25 : next == '>' ? 29 : 24; break;
            case '>': t.kind = next == '=' ? 27 : 26; break;
            case '=': t.kind = 28; break;
            case '(': t.kind = 30; break;
            case ')': t.kind = 31; break;
            case '*': t.kind = 32; break;
            case '/': t.kind = 33; break;
            case '+': t.kind = 34; break;
            case '-': t.kind = 35; break;
            case ',': t.kind = 36; break;
            default: error(begin);
            }
            // Only <=, <> and >= use the lookahead character, so they read one more. For "<5" the
            // kind stays 24 and c is the '5'.
            c = t.kind == 25 || t.kind == 29 || t.kind == 27 ? input.readChar() : next;
        }
        // Every branch stops one character past the token, and this un-reads it unless input has
        // ended.
        if (c != -1) input.backup(1);
        t.image = input.getText(begin, input.getPosition());
        if (t.kind == ID) {
            for (int i = 0; i < keywords.length; i++)
                if (keywords[i].equalsIgnoreCase(t.image)) t.kind = AND + i;
            // Keyword checks ignore case, so "like" becomes LIKE, and TRUE or FALSE in any case
            // become BOOLEAN_LITERAL.
            if (t.image.equalsIgnoreCase("TRUE") || t.image.equalsIgnoreCase("FALSE")) t.kind = BOOLEAN_LITERAL;
        }
        t.beginLine = input.getLine(begin);
        t.beginColumn = input.getColumn(begin);
        lastKind = t.kind;
        return t;
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    /**
     * Reports where the bad token starts and the text read so far, then abandons the parse.
     */
    private void error(int begin) {
        throw new SelectorSyntaxException("Lexical error at line " + input.getLine(begin) + ", column "
                + input.getColumn(begin) + ": " + input.getText(begin, input.getPosition()));
    }
}
