package cache;

import java.io.Serializable;

/**
 * Values from size() feed the page cache's byte accounting against its capacity.
 */
public abstract interface Sizeable extends Serializable
{
	//Return how much cache space this object needs
	public abstract int size();
}
