/*
 * Lazily creates and hands out one shared root Entity named "root". reset empties that tree and
 * drops it, so the next getInstance builds a fresh one.
 */
package app.kernel;

public class RootHolder {
    private static Entity instance = null;

    private RootHolder() {
    } // no instances

    public static Entity getInstance() {
        if (instance == null) {
            instance = new Entity("root", "root"); // name, display
        }
        return instance;
    }

    public static void reset() {
        if (instance != null) {
            instance.clear();
            instance = null;
        }
    }
}
