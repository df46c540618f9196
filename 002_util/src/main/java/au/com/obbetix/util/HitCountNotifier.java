package au.com.obbetix.util;

/**
 * Provides an interface in which we can add a listener to an item
 * that will be notified when the object has been acessed. Each hit 
 * indicates that the object has been used and that the number of 
 * usages should be incremented
 */
public interface HitCountNotifier {
	/**
	 * Adds a listener in which the hit count will be incremented
	 * each time a hit is made on the object
	 * 
	 * @param l
	 */
	public void addHitCountNotificationLister(HitCountNotificationListener l);
	
	/**
	 * Removes the hit count listener from the array of listeners.
	 * 
	 * @param l
	 */
	public void removeHitCountNotificationLister(HitCountNotificationListener l);
}
