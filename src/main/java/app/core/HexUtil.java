/*
 * Converts bytes to lowercase hexadecimal text and back, and replaces every occurrence of one
 * substring with another.
 */
package app.core;

public class HexUtil {

    public static String toHex(byte[] b) {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < b.length; i++) {
            // For byte 0xAF (-81), the sign-extended shift gives 0xFFFFFFFA, and masking keeps 10,
            // which maps to 'a'; the low nibble 15 then maps to 'f', giving "af".
            char c = (char) ((b[i] >> 4) & 0xF);
            if (c > 9) {
                c = (char) ((c - 10) + 'a');
            } else {
                c = (char) (c + '0');
            }

            ret.append(c);

            c = (char) (b[i] & 0xF);
            if (c > 9) {
                c = (char) ((c - 10) + 'a');
            } else {
                c = (char) (c + '0');
            }

            ret.append(c);
        }

        return ret.toString();
    }

    public static byte[] fromHex(String s) {
        // Integer division drops an odd trailing character; a char at or after 'a' counts from 10,
        // and any other is taken as a digit.
        byte[] ret = new byte[s.length() / 2];
        char[] c = new char[2];

        for (int i = 0; i < ret.length; i++) {
            s.getChars(i * 2, (i * 2) + 2, c, 0);

            if (c[0] >= 'a') {
                ret[i] = (byte) (c[0] - 'a' + 10);
            } else {
                ret[i] = (byte) (c[0] - '0');
            }

            // The multiply wraps in a byte: for "ff", 15*16 is 240, stored as -16, and adding 15
            // gives -1, the byte 0xff.
            ret[i] *= 16;

            if (c[1] >= 'a') {
                ret[i] += (byte) (c[1] - 'a' + 10);
            } else {
                ret[i] += (byte) (c[1] - '0');
            }
        }

        return ret;
    }


    public static String replace(String s, String oldPattern, String newPattern) {
        int i = 0, index = 0;
        String nS = "";

        if ((index = s.indexOf(oldPattern)) == -1) {
            return s;
        }

        // Each pass appends the text before the match plus the replacement and resumes after the
        // match, so "aXbXc" with "X" replaced by "--" becomes "a--b--c".
        do {
            nS = nS + s.substring(i, index) +
                    newPattern;
            i = index + oldPattern.length();
        } while ((index = s.indexOf(oldPattern, i)) != -1);

        return nS + s.substring(i);
    }

}
