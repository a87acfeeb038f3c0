package cache;

/**
 * CacheEntry
 *
 * A cached value with its size and its nodes in the LRU and expiry lists.
 */
public final class CacheEntry {

	public CacheEntry (Object value, int size)
	{
		this.value = value;
		this.size = size;
	}
	
	
	public Object value;
	public int size;	
	
	/**
	 * Both nodes hold the key string, so list-driven eviction can find the entry in the map.
	 */
	public CacheNode lruNode;
	public CacheNode expiryNode;
}
