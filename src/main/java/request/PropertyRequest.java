package request;

/**
 * Sets one configuration property; the type is the property group.
 */
public class PropertyRequest extends AdminRequest {
    private String name;
    private String value;

    public PropertyRequest(byte type, String name, String value) {
        super(type);
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void handle(RequestHandler handler) {
        handler.handle(this);
    }
}
