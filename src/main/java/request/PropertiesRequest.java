package request;

import java.util.Properties;

/**
 * An operation that defines an object from a set of properties.
 */
public class PropertiesRequest extends AdminRequest {
    private Properties properties;

    public PropertiesRequest(byte type, Properties properties) {
        super(type);
        this.properties = properties;
    }

    public Properties getProperties() {
        return properties;
    }

    public void handle(RequestHandler handler) {
        handler.handle(this);
    }
}
