package request;

/**
 * An operation on one named object, mostly a delete.
 */
public class NameRequest extends AdminRequest {
    private String value;

    public NameRequest(byte type, String value) {
        super(type);
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public void handle(RequestHandler handler) {
        handler.handle(this);
    }
}
