package app.core;

import protocol.HandshakeRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MessageConverter {

    public static final String VENDOR_NAME = "examplevendor";

    public static final String MIN_CLIENT_VERSION = "01.01.99";

    public static void createParentDirs(String filename) throws Exception {
        // Only the immediate parent is created; a missing grandparent is not made, and mkdir's
        // result is ignored.
        String parent = (new File(filename)).getParent();
        if (parent != null) {
            File d = new File(parent);
            if (!d.exists()) {
                d.mkdir();
            }
        }
    }

    public static void checkClientVersion(HandshakeRequest hr) throws Exception {
         // Compares strings, not numbers, so versions must use the same zero-padded form. "1.2" is
         // not below "01.01.99", because '1' sorts after '0'.
         if (hr.getClientVersion().compareTo(MIN_CLIENT_VERSION) < 0) {
            throw new Exception("Client version is not matched against server!");
         }
    }

    /**
     * Allows letters and digits as Character defines them (any script), plus '_' and '-'. An empty
     * name passes.
     */
    public static void validateClientId(String name) throws Exception {
        if (name == null) throw new NullPointerException("name is null");

        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i)) || name.charAt(i) == '_' || name.charAt(i) == '-') {
            } else {  // not like: &^$@*]()[|}{#"/'?`!.,+~=:\-_;%
                throw new Exception("ClientID can only be letters, digits or'.', '-', '_'!");
            }
        }
    }

     public static void checkClientId(String clientId) throws Exception {
         validateClientId(clientId);
    }



    /**
     * '@' is not allowed here, so names with a server part must go through validateNameWithServer.
     * An empty name passes.
     */
    public static void validateTopicName(String name) throws Exception {
        if (name == null) throw new NullPointerException("name is null");

        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i)) ||
                    name.charAt(i) == '.' ||
                    name.charAt(i) == '-' ||
                    name.charAt(i) == '_' ||
                    name.charAt(i) == ':' ||
                    name.charAt(i) == '/' ||
                    name.charAt(i) == '\\' ||
                    name.charAt(i) == '{' ||
                    name.charAt(i) == '}'
                    ) {
            } else { // not like: &^$@*]()[|#"'?`!!,+~=-;%}{\
                throw new Exception("topic name can only be letters, digits, or '.', '-', '_',':','{','}',! ");
            }
        }
    }

    public static void validateNameWithServer(String name) throws Exception {
        if (name == null) throw new NullPointerException("name is null");

        if (name.indexOf('@') == -1) {
            validateTopic(name);
        } else {
            // StringTokenizer drops empty tokens; tmp[0] is checked as a topic and every later part as a server name.
            String[] tmp = split(name, "@");
            // when server name is not given, tmp length is 1
            validateTopic(tmp[0]);
            // it would be no problem if server name is null
            for (int i = 1; i < tmp.length; i++) {
                validateServerName(tmp[i]);
            }
        }
    }

    /**
     * Allows letters, digits, '.', '_' and '-'. An empty name passes.
     */
    public static void validateServerName(String name) throws Exception {
        if (name == null) throw new NullPointerException("name is null");

        // server name is similar to host name
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetterOrDigit(name.charAt(i)) ||
                    name.charAt(i) == '.' ||
                    name.charAt(i) == '_' ||
                    name.charAt(i) == '-'
                    ) {
            } else { // not like: &^$@*(]()[|#"'?`!!,+~=-;%
                throw new Exception("server name can only be letters, digits, or '.', '-', '_'! ");
            }
        }
    }

    public static void validateTopic(String name) throws Exception {
        validateTopicName(name);
    }

    public static void checkClientName(String name) throws Exception {
        validateClientId(name);
    }

    /**
     * @param str - string to be split
     * @param separator - characters used as delimiters to split the str
     * @return array of strings that are split
     */
    public static String[] split(String str, String separator) {
        // separator is a set of delimiter characters, not a substring, and empty tokens are
        // dropped. For example split("a,,b;c", ",;") gives a, b, c.
        StringTokenizer st = new StringTokenizer(str, separator);
        String[] ret = new String[st.countTokens()];

        int i = 0;
        while (st.hasMoreTokens()) {
            ret[i++] = st.nextToken();
        }

        return ret;
    }

    public static String join(String[] array) {
        // Null or empty input gives null. Elements are not escaped, so a comma inside one cannot
        // be told apart on reading.
        if (array == null || array.length == 0) return null;

        StringBuffer sbuf = new StringBuffer();
        for (int i = 0; i < array.length; i++) {
            sbuf.append(array[i]);
            if (i != array.length - 1) sbuf.append(",");
        }

        return sbuf.toString();
    }

    /**
     * collect the elements of candidate that are not in searched
     * (ignoring case) and set them to null in candidate.
     *
     * @param candidate
     * @param searched
     *
     * @return
     */
    public static List findMissing(String[] searched, String[] candidate) {

        ArrayList rest = new ArrayList();

        // With no searched names nothing counts as missing, and candidate is left untouched.
        if (searched == null || searched.length <= 0 ||
                candidate == null) {
            return rest;
        }

        boolean found;
        // find the elements of candidate in searched
        for (int i = 0; i < candidate.length; i++) {
            found = false;
            for (int j = 0; j < searched.length; j++) {
                if (candidate[i].equalsIgnoreCase(searched[j])) {
                    found = true;
                    break;
                }
            }
            // Missing names keep candidate order in the result, and their slots in candidate
            // become null.
            if (!found) {
                rest.add(candidate[i]);
                // delete it
                candidate[i] = null;
            }
        }


        return  rest;
    }


   public static int parsePolicy(String sPolicy) {
        // Case-sensitive: "no_change" gives 0, "persistent" gives 2, and any other text gives 1.
        if (sPolicy.equals("no_change")) {
            return 0;
        }
        return sPolicy.equals("persistent") ? 2 : 1;
    }

    /**
     * join the array of strings into a compound string seperated by commas.
     * @param array of strings
     * @return compound string comprised of strings from array,
     *   seperated by commas. If the removed string is the
     *   only string in the array then null is returned
     *
     */
    public static String joinExcluding(String[] array, String removed) {

        // Every occurrence of removed is skipped. {"a","b","a"} minus "a" gives "b". If nothing is
        // left, including an empty array, the result is null.
        StringBuffer sbuf = new StringBuffer();
        boolean isAppended = false;
        if (array == null) {return null;}

        for (int i = 0; i < array.length; i++) {
            // exclude the removed string
            if (removed.equals(array[i])) {
                continue;
            }
            if (isAppended) sbuf.append(",");
            sbuf.append(array[i]);
            isAppended = true;
        }
        String ret = null;
        if (isAppended) {ret = sbuf.toString();}
        return ret;

    }


}
