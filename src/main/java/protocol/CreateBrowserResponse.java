/*
 * Response carrying the id of a created browser, which reads 0 until setBrowserId is called.
 */
package protocol;

import dispatch.AckMessage;

public class CreateBrowserResponse extends AckMessage {
    int browserId;

    public int getBrowserId() {
        return browserId;
    }

    public void setBrowserId(int browserId) {
        this.browserId = browserId;
    }
}
