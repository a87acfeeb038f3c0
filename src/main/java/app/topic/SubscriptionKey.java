package app.topic;

import java.io.Serializable;

import selector.node.Selector2;
import selector.node.MessageSelector;

/**
 * Key used to identify a subscription.
 */
public class SubscriptionKey implements Comparable, Serializable {

	String name;
	String owner;
	String key;
	String type;
	String descriptor; // selector
	/**
	 * The selector is not serialized; descriptor keeps its expression so getProperty can rebuild
	 * it.
	 */
	transient MessageSelector property;
	boolean durable;
	transient Subscriber subscriber = null;


	public SubscriptionKey(String name, String owner, String type, MessageSelector property, boolean durable) {

		this.name = name;
		this.owner = owner;
		this.type = type;
		this.property = property;
		this.durable = durable;

		this.descriptor = (property==null?null:property.getExpression());

		this.key = buildKey(name,owner);

	}


	public static String buildKey(String name, String owner) {

		// For example, name "orders" and owner "u1" give "orders$u1".
		return name+"$"+owner;

	}


	public String getName() {
		return name;
	}

	public String getOwner() {
		return owner;
	}

	/**
	 * Return the key used to lookup this subscription
	 * @return String key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Return the key type used to lookup this subscription
	 * @return String key type
	 */

	public String getType() {
		return type;
	}

	public MessageSelector getProperty() {

		// Reparses the selector after deserialization; if parsing fails, property stays null and
		// null is returned.
		if (descriptor!=null && property==null) {
			try {
				Selector2 sel = new Selector2();
				sel.parse(descriptor);
				property = sel;
			} catch (Exception e) {}
		}

		return property;
	}



	public boolean isDurable() {
		return durable;
	}

	public void setSubscriber(Subscriber drv) {
		this.subscriber = drv;
	}

	public Subscriber getSubscriber() {
		return this.subscriber;
	}

	/*
	 * Check if the subscription differs from the given settings
	 *
	 */
	public boolean isChanged(String kType, MessageSelector property, boolean durable) {

		if (!type.equals(kType)) return true; // type changed
		if (this.property!=null && property==null) return true; // removed
		if (this.property==null && property!=null) return true; // changed
		// Selectors are compared by expression text, not by object identity.
		if (this.property!=null && property!=null && !this.property.getExpression().equals(property.getExpression())) return true; // changed
		if (this.durable!=durable) return true; // durability changed

		return false;

	}




	/**
	 * Equality, hash and ordering all use the key alone, so type, selector and durability do not
	 * matter; the argument must be a SubscriptionKey.
	 */
	public boolean equals(Object vl2) {
		return compareTo(vl2)==0;
	}

	public int hashCode() {
		return 629+key.hashCode();
	}

	/**
	 * Orders subscription keys by their lookup key
	 */
	public int compareTo(Object val) {
		SubscriptionKey other = (SubscriptionKey)val;

		return key.compareTo(other.getKey());

	}



}
