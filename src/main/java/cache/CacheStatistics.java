package cache;

/**
 * CacheStatistics.java
 *
 * Status and management information on a running cache.
 */
public interface CacheStatistics {

	/**
	 * Get the cache name
	 */
	public String getName();

	/**
	 * Get the cache size in bytes
	 */
	public int getCapacity();
	
	/**
	 * Set the cache size in bytes
	 */
	public void setCapacity(int cacheSize);
	
	/**
	 * Get the expiry time value in milliseconds
	 */
	public long getExpireAfter();

	/**
	 * Set the expiry time value in milliseconds
	 */
	public void setExpireAfter(long expireAfter);
	
	/**
	 * Get a count of the current contents of the cache in bytes
	 */
	public int getCurrentSize();
	
	/**
	 * Get a count of the successful gets returned by the cache
	 */
	public long getHitCount();

	/**
	 * Get a count of the gets that were not found in the cache
	 */
	public long getMissCount();
}
