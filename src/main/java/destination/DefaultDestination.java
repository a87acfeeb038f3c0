package destination;

/**
 * Adds nothing to Destination2; gives the abstract base a concrete type.
 */
public class DefaultDestination extends Destination2 {

}
