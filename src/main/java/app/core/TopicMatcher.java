package app.core;

/**
 * A class that tests if a topic matches a topic pattern.
 */
public class TopicMatcher {

    private String separator = null;

    // matching need take account of separator
    private boolean isSeparatorSegment(String pattern) {
        // True only when the separator occurs and comes before any '_' or '%'. With separator ".",
        // "a.b_" is a separator segment but "a_.b" is not.
        if (separator == null) {return false;}
        // find out the closest firt char
        int separatorPos = pattern.indexOf(separator);
        int  underscorePos = pattern.indexOf("_");
        int percentPos = pattern.indexOf("%");

        if (separatorPos == -1) {return false;}
        // _ and % not eixit. "." exist.all segments are literal segment
        if (underscorePos == -1 && percentPos == -1) {return true;}

        // _ locates in front of .
        if (underscorePos != -1 && (separatorPos > underscorePos)) { return false;}
        //% locates in front of .
        if (percentPos != -1 && (separatorPos > percentPos)) { return false;}

        return true;
    }

    
   /**
    *
    * @param topic - topic name
    * @param expression - an expression to match the topic against
    * @return Boolean - true if the topic does not match the expression
    */
    public boolean doesNotMatch(String topic, String expression) {
      return !matches(topic, expression);

    }

   /**
    *
    * @param topic - topic name
    * @param expression - an expression to match the topic against
    * @return Boolean - true if the topic maches the expression
    */
    public boolean matches(String topic, String expression) {
        String expressionTmp = null;
        String firstSegment = null;
        try {
            // If only one side is null, the exception below makes the result false.
            if (topic==null && expression ==null) {return true;}
            if (topic.length() ==0 && expression.length()==0) {return true;}

            if (isSeparatorSegment(expression)) {
                // literal segment
                int  segPos = expression.indexOf(separator);
                // The text before the separator plus the one character after it is compared with
                // the same number of leading topic characters. Matching then continues after that
                // character.
                firstSegment = expression.substring(0, segPos);
                // "hello.b." => nerver match
                if (firstSegment.length() == expression.length() -1) {
                    return false;
                }
                Character c = new Character(expression.charAt(segPos + 1));
                String first_c_seg = firstSegment.concat(c.toString());
                // pattern's length should not be greeter than topic's length
                if (topic.length() >= first_c_seg.length()) {
                    String substr = topic.substring(0, first_c_seg.length());
                    // equal string
                    if (!substr.equals(first_c_seg)) {return false;}
                    String topic_left = topic.substring(substr.length());
                    String expression_left =  expression.substring(first_c_seg.length() +1);
                    return matches(topic_left, expression_left);
                } else {
                    return false;
                }

            } else  if (isUnderscoreSegment(expression)) {
                // boundry suffix segment of subject string
                int segPos = expression.indexOf("_");
                // expression's lenth
                if (topic.length()>=segPos + 1) {
                    // The text before '_' must equal the topic's prefix, and '_' consumes exactly
                    // one topic character.
                    firstSegment = expression.substring(0, segPos);
                    String substr = topic.substring(0, segPos);
                    if (!substr.equals(firstSegment)) {return false;}
                    else {
                        try {
                            return matches(topic.substring(segPos + 1), expression.substring(segPos + 1));
                        } catch (Exception e) {return true;}
                    }
                } else { return false;}
            //wildcard suffix
            } else if (isPercentSegment(expression)) {
                int segPos = expression.indexOf("%");
                String first_per_seg = expression.substring(0, segPos);
                // The text before '%' must equal the topic prefix. Then every remaining topic
                // suffix is tried, down to the empty one, so '%' can match nothing. Each further
                // '%' multiplies the attempts.
                if (topic.length() >= first_per_seg.length()) {
                    String substr = topic.substring(0, segPos);
                    // equal string
                    if (!substr.equals(first_per_seg)) {return false;}
                    expressionTmp = expression.substring(segPos + 1);

                    // exhaustive search
                    for (int i = segPos; i <= topic.length(); i++) {
                        String topic_left = topic.substring(i);
                        String expression_left = expressionTmp;
                        if (matches(topic_left, expression_left) == true)
                            {return true;}
                    }
                    return false;
              } else { return false;}
            }
            // No wildcard or separator is left, so this is plain equality.
            return expression.equals(topic);

        } catch (Exception e) {
            // Any runtime exception, for example a null topic, means no match.
            return false;
        }

    }

    public void setSeparator(String sep) {
        // Null disables separator segments.
        separator = this.unquoteSeparator(sep);
    }

    /**
     * True only when '_' occurs before any separator or '%'.
     */
    private boolean isUnderscoreSegment(String pattern) {

        int separatorPos = -1;

        if ( separator != null) {separatorPos = pattern.indexOf(separator);}
        int  underscorePos = pattern.indexOf("_");
        int percentPos = pattern.indexOf("%");

        if (underscorePos == -1) {return false;}
        // separator, percent don't exist
        if (separatorPos == -1 && percentPos == -1) {return true;}

        // separator and _ all exist. separator locates in front of _
        if (separatorPos != -1 && (underscorePos > separatorPos)) { return false;}

        // if % exits and locates in front of _
        if (percentPos != -1 && (underscorePos > percentPos)) {
            return false;
        }

        return true;

    }


    // strips the first and last char; a quote char escapes the char after it
    private String unquoteSeparator(String raw) {
        try {
            if (raw == null) return null;

            String ret = new String();
            int st = 1; // not include first and last char
            for (int i = st; i < raw.length() - 1; i++) {
                if (raw.charAt(i) == '\'') {
                    i++;
                    ret = ret.concat(new Character(raw.charAt(i)).toString());
                } else {
                    ret = ret.concat(new Character(raw.charAt(i)).toString());
                }
            }
            return ret;
        } catch (Exception e) {
            return null;
        }
        
    }

    /**
     * True only when '%' occurs before any separator or '_'.
     */
    private boolean isPercentSegment(String pattern) {
         int separatorPos = -1;

        if ( separator != null) {
            separatorPos = pattern.indexOf(separator);

        }
        
        int underscorePos = pattern.indexOf("_");
        int percentPos = pattern.indexOf("%");

        if (percentPos == -1) {return false;}
        if (separatorPos == -1 && underscorePos == -1) {return true;}

        // separator and % all exist. separator locates in front of %
       if (separatorPos != -1 && (percentPos > separatorPos)) { return false;}

        // if _ exits and locates in front of %
        if (underscorePos != -1 && (percentPos > underscorePos)) {
            return false;
        }

        return true;
    }
   // for test purpose


    public static void demo(String[] args) {
        // No separator is set, so '.' is literal. '%' covers "ale" and '_' covers 'c', so this
        // prints "Matched!".
        TopicMatcher mt = new TopicMatcher();
        if (mt.matches("root.sale.cn", "root.s%._n"))
            {System.out.println("Matched!");}
        else
            {System.out.println(" Not Matched!");}
    }
  
}
