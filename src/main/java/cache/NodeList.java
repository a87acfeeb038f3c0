package cache;

/**
 * Circular doubly linked list with one sentinel node. The list is empty when the sentinel points
 * to itself. first() is the oldest entry and last() the newest.
 */
public class NodeList {

    /** Creates an empty NodeList */
    public NodeList(){
		//Initialize to an 'empty' list
		sentinel = new CacheNode("head",null,null);
		sentinel.prev = sentinel.next = sentinel;
    }
	
	//Return the newest value
	public CacheNode last(){
		CacheNode next = sentinel.prev;
		if (next==sentinel){
			return null;
		}
		return next;
	}

	//Return the oldest value
	public CacheNode first(){
		CacheNode next = sentinel.next;
		if (next==sentinel){
			return null;
		}
		return next;
	}

	//Add a value to the end of the list
    public CacheNode addLast(Object obj){
		CacheNode newNode = null;
		// A CacheNode argument is relinked as it is, not wrapped. It must already be unlinked, or
		// its old neighbours would still point at it.
		if (obj instanceof CacheNode){
			newNode = (CacheNode)obj;
			//Link in the node
			newNode.prev = sentinel.prev;
			newNode.next = sentinel;
			newNode.next.prev = newNode;
			newNode.prev.next = newNode;
		}else {

			//Create a new node
			newNode =  new CacheNode(obj,sentinel.prev, sentinel);

			//Link in the node
			newNode.next.prev = newNode;
			newNode.prev.next = newNode;
		}

	   return newNode;
    }	

	
	//Add a value to the start of the list
	//Always construct a node
    public CacheNode addFirst(Object obj){

		//Create a new node
		CacheNode newNode =  new CacheNode(obj,sentinel,sentinel.next);

		//Link in the node
		newNode.next.prev = newNode;
		newNode.prev.next = newNode;
	   return newNode;
    }	
	
	//Go through and clear ourselves
	public void clear(){
		//Clean up the nodes
		CacheNode node = first();
		// Unlinks from the front until only the sentinel is left.
		while (node != null){
			node.unlink();
			node = first();
		}	
		//Re initialize to an 'empty' list
		sentinel.prev = sentinel.next = sentinel;
    }
	
	//debug
	public String toString(){
		// Walks from the newest entry back to the oldest.
		CacheNode ptr = sentinel.prev;
		
		StringBuffer buff = new StringBuffer();
		
		while (ptr != sentinel){
			buff.append(ptr.toString()).append(", ");
			ptr = ptr.prev;
		}

		return buff.toString();
	}

	private CacheNode sentinel;
	
}
