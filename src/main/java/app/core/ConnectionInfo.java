package app.core;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * What the licence allows: whether connections are accepted at all, and how many.
 */
public interface ConnectionInfo {

    /**
     * The form of the licence's Generated and Expires dates, e.g. 2026-12-31.
     */
    DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    boolean isEnabled();

    /**
     * @return the most client connections allowed, -1 for no limit
     */
    int getMaxConnections();
}
