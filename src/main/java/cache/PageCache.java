package cache;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Message;

import queue.store.MessageKey;
import queue.store.MessageStore;

/*
Message cache keyed by the string form of the message key.
Entries are kept in LRU order and evicted once the cache reaches 97% of its
byte capacity, down to 90%. Entries older than the expiry time are dropped
on the next get or eviction pass. Non-persistent messages too large to cache
are written to the message store instead.
*/

public class PageCache implements CacheStatistics
{
	/**
	 * The store is used to spill oversized non-persistent messages and to reload messages on a
	 * miss.
	 */
	protected PageCache(String name, int cacheSize, long expiryTime, MessageStore store)
	{
		this.name = name;
		this.capacity = cacheSize;
		this.expireAfter = expiryTime;
		loader = store;
		
		entries = new HashMap(300);
		
		lruOrder = new NodeList();
		expiryOrder = new NodeList();
	}

	//////////////////////////////////CacheStatistics interface
	/**
	 * Get the cache name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Put a value into the cache, replacing any existing entry for the key
	 */
	public synchronized void put(Object key, Object value)
	{
		// Drops any previous entry so its size is not counted twice. For an uncached
		// non-persistent key, remove also deletes that message from the store.
		remove(key);
		int size = sizeOf(value);

		MessageKey qkey = (MessageKey) key;

		//Don't bother caching if it is bigger than 90% of the capacity
		
		if (size > (capacity * 0.9))
		{
			// With capacity 1000, sizes above 900 bypass the cache. Persistent ones are not stored
			// here at all. If the store write throws, the message is cached anyway.
			try{
				//Write a non-persistent message straight to the store
				if ((! qkey.isPersistent()) && (entries.get(qkey.toString()) == null) ){
					//message not in the cache
					loader.writeMessage(qkey,(Message)value);
				}
				return;
				
			} catch(Exception e){
				//On a store failure, cache it after all
			}
            
		}
		currentSize += size;
		
		//Add in the new first
		CacheEntry entry = new CacheEntry(value,size);
		entries.put(qkey.toString(),entry);
		entry.lruNode = lruOrder.addLast(qkey.toString());
		CacheNode expiryNode = expiryOrder.addLast(qkey.toString());
		// The expiry time is set only when an entry is added; hits do not refresh it.
		expiryNode.expiry = System.currentTimeMillis();
		entry.expiryNode = expiryNode;
		
		// The new entry is always the newest in LRU order and at most fillTo in size, so only
		// older entries are evicted. Evicted entries are not written back to the store.
		evictToCapacity();
	}
	

	public synchronized Object get(Object key) throws Exception {

		// need to evict expired now so that they are not read back in below on a miss
		evictExpired();

		MessageKey k = (MessageKey) key;
		CacheEntry entry = (CacheEntry)entries.get(k.toString());

		// On a miss the message comes from the store and is cached only if it is strictly under
		// 90% of capacity.
		if (entry == null){
			missCount++;
			
			//Load the page
			Message msg = loader.readMessage(k);
			int size = sizeOf(msg);

			//Only cache it if it stays below 90% of the capacity
			if (size < (capacity * 0.9))
			{

				CacheEntry loadedEntry = new CacheEntry(msg,size);
				currentSize += size;
				entries.put(k.toString(),loadedEntry);
				//Order the fetched entry 
				loadedEntry.lruNode = lruOrder.addLast(k.toString());
				//Set its expiry
				CacheNode expiryNode = expiryOrder.addLast(k.toString());
				expiryNode.expiry = System.currentTimeMillis();
				loadedEntry.expiryNode = expiryNode;
			
				
				evictToCapacity();
				
				// Runs after the entry is cached, so the cache then holds the only copy of a
				// non-persistent message. If the delete throws, the entry stays cached.
				if (! k.isPersistent()){
					loader.deleteMessage(k);
				}
			}
			return msg;
		}
		else
		{
			//Success
			hitCount++;

			//Move the values lru to the end
			entry.lruNode.unlink();
			
			// Reuses the same node, so entry.lruNode stays valid. The expiry position is left
			// unchanged.
			lruOrder.addLast(entry.lruNode);
			
			return entry.value;
		}
	}	
	
	public synchronized void remove(Object key)
	{
		
		MessageKey k = (MessageKey) key;
		
		CacheEntry entry = (CacheEntry)entries.get(k.toString());
		// Absent key: a non-persistent message is deleted from the store and failures are ignored.
		// A cached entry is dropped without touching the store.
		if (entry == null)
		{
			try{
				if (! k.isPersistent()){
					loader.deleteMessage(k);
				}
			} catch (Exception ex){
			}
			
			return; 
		}
		
		entries.remove(k.toString());
		
		
		entry.lruNode.unlink();
		entry.expiryNode.unlink();
		entry.expiryNode = null;
		entry.lruNode = null;
		
		currentSize -= entry.size;
	}
	
	public synchronized void clear() {
		//Get the keys out now, need to make a copy to prevent concurrent mod.
	    Object[] keys = entries.keySet().toArray();
	    for (int i = 0; i < keys.length; i++)
		{
		    // The keys are cached, so remove only unlinks them and adjusts currentSize.
		    remove(new MessageKey((String)keys[i]));
		}
	    entries.clear();
	    
		//Reinitialize the lru order manager
		lruOrder.clear();		
		lruOrder = new NodeList();

		//Reinitialize the expiry order manager
		expiryOrder.clear();		
		expiryOrder = new NodeList();

		currentSize = 0;
		hitCount = 0;
		missCount = 0;
	}

	public int size(){
		return entries.size();
	}

	public boolean isEmpty(){
		return entries.isEmpty();
	}

	public boolean containsKey(Object key){
		MessageKey k = (MessageKey) key;
		return entries.containsKey(k.toString());
	}

	public long getHitCount()
	{
		return hitCount;
	}

	public long getMissCount()
	{
		return missCount;
	}

	public int getCurrentSize()
	{
		return currentSize;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public synchronized void setCapacity(int cacheSize)
	{
		capacity = cacheSize;

		/*
		In the case where the capacity is lowered, perform the eviction
		steps now.
		*/
		evictToCapacity();
	}


	/**
	 * Get the number of milliseconds an entry is kept in the cache before
	 * it expires.
	 */
	public long getExpireAfter()
	{
		return expireAfter;
	}
	
	public void setExpireAfter(long expiryTime)
	{
		expireAfter = expiryTime;
	}	
	
	//////////////////////////////////Misc type code
	
	private int sizeOf(Object value){
		// Any other value is measured by its serialized byte count. The size falls back to 1 if
		// serialization throws.
		if (value instanceof Sizeable)
		{
			return (((Sizeable)value).size());
		}
		else
		{
			int size = 1;
			try {
				//Get the size of the serialized form
				SizeCounter sc = new SizeCounter();
				ObjectOutputStream os = new ObjectOutputStream(sc);
				os.writeObject(value);
				size = sc.getCount();
			}catch (IOException ioe){
				   ioe.printStackTrace();
			}			
			return size;
		}
	}	

	//Private helper for determing the serialized size
	private static class SizeCounter extends OutputStream
	{
		/**
		 * Discards the bytes and only counts them.
		 */
		int count = 0;

		public void write(int b) throws IOException
		{
			count++;
		}

		public void write(byte[] b) throws IOException
		{
			count += b.length;
		}

		public void write(byte[] b, int off, int len)
		{
			count += len;
		}

		public int getCount()
		{
			return count;
		}
	}	

	//Expire any entries if they are older than the expiry metric
	private final void evictExpired(){
		
		if (expireAfter <= 0)
		{
			//no time expiry currently in force
			return;
		}

		//Examine the first node at the front of the expected expiries list
		CacheNode check = expiryOrder.first();
		if (check == null)	{ 
			return;
		}
		long timeCompare = System.currentTimeMillis() - expireAfter;
		// The expiry list is in insertion-time order, so the scan stops at the first unexpired
		// node. With expireAfter 60000, an entry added at t goes once now exceeds t+60000.
		while (timeCompare > check.expiry){
			remove(new MessageKey((String)check.value));

			//Examine the next node
			check = expiryOrder.first();
			if (check == null) {
				return;
			}
		}

		
	}

	private final void evictToCapacity(){
		// Eviction uses hysteresis. With capacity 1000 it starts at 970 bytes and removes the
		// oldest LRU entries until at most 900 remain.
		if (currentSize>= (capacity*0.97))
		{
			evictExpired();
		
			//fill below 90% always
		
			int fillTo = (int) (capacity * 0.9);
					
			while (currentSize > fillTo)
			{
				remove(new MessageKey((String)lruOrder.first().value));
			}

		}
	}


	
	//////////////////////////////Private fields
	/**
	 * The map of entries in the cache
	 */
	private Map entries;

	/**
	 * A linked list managing lru order of entries between older (at the
	 * head) and newer (at the tail)
	 */
	private NodeList lruOrder;

	/**
	 * A linked list managing expiry
	 */
	private NodeList expiryOrder;
	
	/**
	 * The cache capacity in bytes.
	 */
	private int capacity; 

	/**
	 * The cache size in bytes.
	 */
	private int currentSize = 0; 

	/** The number of milliseconds to keep an entry in the cache before
	 * expiring it. Zero or less disables expiry.
	 */
	private long expireAfter;
		
	MessageStore loader;

	/**
	 * Count of cache gets for which the required value was returned from the cache
	 * since it was created or cleared.
	 */
	private long hitCount = 0;

	/**
	 * Count of cache gets for which the required value was not in the cache
	 * since it was created or cleared.
	 * Get operations may, however, have been satisfied from the store
	 */
	private long missCount = 0;

	/**
	 * The name of the cache.
	 */
	private String name;
	
}
