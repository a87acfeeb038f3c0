package request;

/**
 * An operation without arguments: 59 get the configuration, 61 halt, 62 reboot.
 */
public class CommandRequest extends AdminRequest {

    public CommandRequest(byte type) {
        super(type);
    }

    public void handle(RequestHandler handler) {
        handler.handle(this);
    }
}
