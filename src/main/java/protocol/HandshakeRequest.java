/*
 * Request outside any session that carries three version numbers; handle routes it to
 * handleHandshake, and createResponse supplies an empty HandshakeResponse.
 */
package protocol;

import dispatch.AckMessage;
import dispatch.Acknowledgement;

public class HandshakeRequest extends Acknowledgement {
    int major;
    int minor;
    int micro;

    HandshakeRequest() {
    }

    public HandshakeRequest(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    /**
     * Zero-padded so that versions compare as strings: (2,0,0) gives "02.00.00".
     */
    public String getClientVersion() {
        return pad(major) + "." + pad(minor) + "." + pad(micro);
    }

    private static String pad(int n) {
        // pad(7) gives "07" and pad(12) gives "12", but a part of 100 or more keeps all its
        // digits, so the width is fixed only for parts from 0 to 99.
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    protected AckMessage createResponse() {
        return new HandshakeResponse();
    }

    public void handle(AbstractRequestHandler handler) {
        handler.handleHandshake(this);
    }
}
