/*
 * Declares what a route destination must report: whether it is local, its label and its host.
 */
package routing;

public abstract class RouteTarget {
    public abstract boolean isLocal();
    public abstract String getLabel();
    public abstract String getHost();
}
