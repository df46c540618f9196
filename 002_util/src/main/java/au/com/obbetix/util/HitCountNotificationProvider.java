package au.com.obbetix.util;

import java.util.List;
import java.util.Vector;

/**
 * Provides the base functionality for a class to notify
 * caches or listeners a hit is being made on a specific object.
 */
public class HitCountNotificationProvider implements HitCountNotifier {	
	/** Vector will be null if there are no listeners */
	private Vector<HitCountNotificationListener> hitCountListeners;
	
	@Override
	public void addHitCountNotificationLister(HitCountNotificationListener listener){
		// Created on first add, so a provider with no listeners keeps null; the re-check inside
		// the lock stops two threads each creating a list.
		if (hitCountListeners == null){
			synchronized(this){
				if (hitCountListeners == null)
					hitCountListeners = new Vector<HitCountNotificationListener>(2);
			}
		}
		
		// Duplicates are skipped by equals(), so one listener gets one call per hit.
		if (!hitCountListeners.contains(listener)){
			hitCountListeners.add(listener);
		}
	}
	
	@Override
	public void removeHitCountNotificationLister(HitCountNotificationListener listener){
		if (this.hitCountListeners != null){
			hitCountListeners.remove(listener);
		}
	}
	
	public void incrementHitCount(){
		// Report to the listeners that this item was retrieved again; a copy taken under the
		// Vector's lock is walked, so listeners may be added or removed meanwhile.
		if (hitCountListeners != null){
			for(HitCountNotificationListener l : hitCountListeners.toArray(new HitCountNotificationListener[0])){
				l.incrementHitCount();
			}
		}
	}
	
	public void decrementHitCount(){
		// Report to remove a hit count entry from the cached in which it resides		
		if (hitCountListeners != null){			
			for(HitCountNotificationListener l : hitCountListeners.toArray(new HitCountNotificationListener[0])){
				l.decremenetHitCount();
			}
		}
	}
	
	/**
	 * Returns the live Vector, or null if nothing was ever added.
	 */
	public List<HitCountNotificationListener> getHitCountListeners(){
		return hitCountListeners;
	}

}
