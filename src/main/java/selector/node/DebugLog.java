package selector.node;

import org.apache.log4j.Logger;

/**
 * Trace output of the selector nodes. The level is 1 while the "selector" logger is enabled for
 * debug, else 0.
 */
public class DebugLog {

    static Logger log = Logger.getLogger("selector");

    public static int getDebugLevel() {
        return log.isDebugEnabled() ? 1 : 0;
    }

    public static void trace(String message) {
        log.debug(message);
    }
}
