package request;

/**
 * The receiver of admin requests: one handle method per request class.
 */
public abstract class RequestHandler {

    public abstract void handle(PropertiesRequest request);

    public abstract void handle(CommandRequest request);

    public abstract void handle(NameRequest request);

    public abstract void handle(PropertyRequest request);
}
