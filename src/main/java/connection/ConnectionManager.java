package connection;

/**
 * Definition for a class that keeps a set of connections.
 */
public interface ConnectionManager {

	/**
	 * Total number of connections being held
	 */
	public int size();

	/**
	 * Adds a connectio to the set
	 */
	public void add(Connection2 connection);

	/**
	 * Removes a connection from the set
	 */
	public void remove(Connection2 connection);

	/**
	 * Closes and removes all connections
	 */
	public void closeAll();
}
