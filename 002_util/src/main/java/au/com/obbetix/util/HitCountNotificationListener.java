package au.com.obbetix.util;

/**
 * Listener that is meant to be notified whenever a hit is made on
 * the specified object. 
 */
public interface HitCountNotificationListener {
	/**
	 * Increments the hit count (or usage count) of the object.
	 */
	public void incrementHitCount();
	
	/**
	 * Will decrement the hit count
	 */
	public void decremenetHitCount();
	
	/**
	 * Called to explicitly set the hit count
	 * @param hitcount
	 */
	public void setHitCount(int hitcount);
}
