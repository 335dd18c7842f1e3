package com.ralnoro.mkt.mobile.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An event to be buffered and delivered to a SAS customer experience data mart; see {@link #SASCollectorEvent(String)}.
 * 
 *
 */
public class SASCollectorEvent {
	
	private String eventKey = null;
	private Map<String, String> attributes = null;
	private List<Map<String, String>> cartItems = null;
	
	/**
	 * Create a SASCollectorEvent to be buffered and delivered to a SAS customer experience data mart.
	 * @param eventKey The event key.
	 * @param attributes Map<String, String> to specify options.
	 */
	public SASCollectorEvent(String eventKey, Map<String, String> attributes) {
		this.eventKey = eventKey;
		// We'll make a copy
		Map<String,String> attrCopy = null;
		if (attributes != null) {
			attrCopy = new HashMap<String, String>(attributes);
		}
		this.attributes = attrCopy;
		cartItems = new ArrayList<Map<String,String>>();
	}
	
	/**
	 * Create a SASCollectorEvent to be buffered and delivered to a SAS customer experience data mart.
	 * @param eventKey The event key.
	 */
	public SASCollectorEvent(String eventKey) {
		this.eventKey = eventKey;
		this.attributes = null;
		cartItems = new ArrayList<Map<String,String>>();
	}
	
	/**
	 * Create a SASCollectorEvent to be buffered and delivered to a SAS customer experience data mart.
	 */
	public SASCollectorEvent() {
		this.eventKey = null;
		this.attributes = null;
		cartItems = new ArrayList<Map<String,String>>();
	}	
	
	/**
	 * Add a key/value pair to the event attributes.
	 * @param key Attribute key.
	 * @param value Attribute value.
	 */
	public void addAttribute(String key, String value) {
		// The attribute map is created lazily, because any constructor or setAttributes(null) can
		// leave it null.
		if (attributes == null)
			attributes = new HashMap<String,String>();
		
		attributes.put(key, value);
	}
	
	/**
	 * Get the event key.
	 * @return Event key.
	 */
	public String getEventKey() {
		return eventKey;
	}

	/**
	 * Assign the event key.
	 * @param eventKey Event key.
	 */
	public void setEventKey(String eventKey) {
		this.eventKey = eventKey;
	}

	/**
	 * Get a reference to the attributes map.  A copy is NOT made, and the map may be null.
	 * @return Reference to the attribute map.
	 */
	public Map<String, String> getAttributes() {
		return attributes;
	}

	/**
	 * Assign the attribute map.  A copy is made (shallow).
	 * @param attributes Attribute map.
	 */
	public void setAttributes(HashMap<String, String> attributes) {
		// Copy it (shallow)
		if (attributes != null) {
			// Only HashMap is accepted here, unlike the Map taken by the constructor.
			this.attributes = new HashMap<String, String>(attributes);
		} else { // Clear it (even if it's empty)
			this.attributes = null;
		}
	}

	/**
	 * Return a List of cart items in this product event.  This is a reference to the list, not a copy.
	 * @return The cart item list (note: not a copy).
	 */
	public List<Map<String, String>> getCartItems() {
		return cartItems;
	}
	
	/**
	 * Add a cart item (a copy of the supplied map).  If null is supplied, nothing is added.
	 * @param cartitem The map to add.
	 * @return The cart index of the added item, or the current item count if nothing was added.
	 */
	public int addCartItem(Map<String,String> cartitem) {
		if (cartitem != null) {
			Map<String, String> item = new HashMap<String, String>(cartitem);
			cartItems.add(item);
			// The index returned is valid only until a lower item is removed; removing an item
			// shifts the later ones down.
			return cartItems.size()-1;
		} else {
			// When nothing is added, the size is returned instead of an index. For example, with 3
			// items this returns 3, which is not a valid index.
			return cartItems.size();
		}
	}
	
	/**
	 * Remove the cart item at the supplied index.  Out of range indexes are ignored.
	 * @param index Index of the element to remove.
	 */
	public void removeCartItems(int index) {
		// Without this guard, List.remove would throw IndexOutOfBoundsException.
		if (index < 0 || index >= cartItems.size()) {
			return;
		} else {
			cartItems.remove(index);
		}
	}
	
	/**
	 * Remove all cart items.
	 */
	public void clearCartItems() {
		this.cartItems.clear();
	}

	public String toString() {
		// A null key or attributes value prints as "null", for example "null null []".
		return String.format("%s %s %s", eventKey, attributes, cartItems);
	}
	
}
