package selector.node;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The characters of a selector, read in full from the stream, with the line and column of each
 * position (counted from the given start line and column).
 */
public class CharStream {

    private StringBuffer text;
    private int pos;
    private int startLine, startColumn;

    public CharStream(InputStream stream, int line, int column) {
        reInit(stream, line, column);
    }

    public CharStream(Reader stream, int line, int column) {
        reInit(stream, line, column);
    }

    public void reInit(InputStream stream, int line, int column) {
        reInit(new InputStreamReader(stream), line, column);
    }

    public void reInit(Reader stream, int line, int column) {
        text = new StringBuffer();
        pos = 0;
        startLine = line;
        startColumn = column;
        try {
            for (int c = stream.read(); c != -1; c = stream.read())
                text.append((char)c);
        } catch (IOException e) {
            throw new SelectorSyntaxException(e.toString());
        }
    }

    /** The next character, or -1 at the end. */
    public int readChar() {
        return pos < text.length() ? text.charAt(pos++) : -1;
    }

    /** Steps back over the last amount characters read. */
    public void backup(int amount) {
        pos -= amount;
    }

    /** The offset of the next character to read. */
    public int getPosition() {
        return pos;
    }

    public String getText(int begin, int end) {
        return text.substring(begin, end);
    }

    public int getLine(int offset) {
        int line = startLine;
        for (int i = 0; i < offset; i++)
            if (text.charAt(i) == '\n') line++;
        return line;
    }

    public int getColumn(int offset) {
        int i = offset;
        while (i > 0 && text.charAt(i - 1) != '\n') i--;
        return offset - i + (i == 0 ? startColumn : 1);
    }
}
