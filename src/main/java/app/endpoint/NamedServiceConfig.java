package app.endpoint;

import com.evvodex.BaseService;

import listeners.ProtocolHandler;

/**
 * Endpoint settings keyed by a queue name instead of an address and port. Priority and ttl are
 * stored as given, with no range or sign check, and are only read back through the getters.
 */
public class NamedServiceConfig extends EndpointConfig {
	
	/** Queue name */
	String queueName;
	
	/** Initial priority for this services */
	int priority;
	
	/** Default time-to-live */	
	long ttl;
	
	/**
    * Construct a new NamedServiceConfig.
    * 
    * @param queueName queue name
    * @param priority initial queue priority
    * @param ttl time to live
    * @param handlerFactory the handler factory
    */
  public NamedServiceConfig(String queueName, int priority, long ttl, BaseService owner, long timeout, String name, ProtocolHandler handlerFactory) {
  	super(owner,timeout,name,handlerFactory);
   this.queueName = queueName;
   this.priority = priority; 
   this.ttl = ttl;
  }
  
  /**
   * Returns the queue name.
   * 
   * @return the queue name.
   */
  public String getQueueName() {
   return queueName;
  }
  
  /**
   * Return the initial queue priority.
   * 
   * @return the initial queue priority.
   */
  public int getPriority() {
  	return priority;
  }
  
  /**
   * Return the default Time to Live.
   * 
   * @return the default Time to Live.
   */
  public long getTtl() {
  	return ttl;
  }
  

}
