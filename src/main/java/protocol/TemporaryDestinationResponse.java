/*
 * Response to TemporaryDestinationRequest that carries the destination name as a string, which
 * stays null until setDestinationName is called.
 */
package protocol;

import dispatch.AckMessage;

public class TemporaryDestinationResponse extends AckMessage {
    String destinationName;

    public String getDestinationName() {
        return destinationName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }
}
