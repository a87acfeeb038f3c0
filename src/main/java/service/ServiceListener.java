package service;

/**
 * Called by the kernel once the service asked for is up, at once if it already is.
 */
public interface ServiceListener {

    void onAvailable(ServiceEvent event);
}
