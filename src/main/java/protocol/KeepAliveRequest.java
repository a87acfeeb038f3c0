package protocol;

import dispatch.Signal;

/**
 * Type 63: read and dropped by every reader.
 */
public class KeepAliveRequest extends Signal {
}
