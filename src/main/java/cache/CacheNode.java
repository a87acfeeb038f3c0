package cache;

/**
 * Node of a doubly linked NodeList.
 */
public class CacheNode {

    /** Create an instance of CacheNode */
    public CacheNode(Object value, CacheNode prev, CacheNode next) {
		this.value = value;

		this.prev = prev;
		this.next = next;
    }
	
	//Unlink this node from its list
	public void unlink(){
		// Both neighbours must be non-null. Nodes linked by NodeList always have them, because the
		// list loops through its sentinel.
		next.prev = prev;
		prev.next = next;
	}
	
	public String toString(){
		return value.toString();
	}
	
	//Time the node was added, used for expiry
	public long expiry;
	
	public Object value;

	public CacheNode prev;
    public CacheNode next;

}
