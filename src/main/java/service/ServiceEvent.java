package service;

import java.util.EventObject;

/**
 * Tells a ServiceListener that a service is up; the source is the service.
 */
public class ServiceEvent extends EventObject {

    public ServiceEvent(Object service) {
        super(service);
    }
}
