/*
 * Wraps one Ehcache cache per instance, registered with the CacheManager singleton under a name
 * built from the subclass name and toString(). Entries live for a fixed time-to-live, and get
 * returns null for a key that is missing or has expired.
 */
package au.com.obbetix.util.cache;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

import org.apache.log4j.Logger;

public class AbstractCache<K,V> {

	private static Logger log;
	protected final static int MAX_ELEMENTS_IN_MEMORY = 10000000;
	protected final static long DEFAULT_EXPIRY_TIME_IN_SECONDS = 60 * 60;
	static int cacheNameCounter = 0;
	protected Cache cache;

	protected AbstractCache() {
		this(DEFAULT_EXPIRY_TIME_IN_SECONDS);
	}

	protected AbstractCache(long expiryTimeInSeconds) {
		log = Logger.getLogger(getClass());
		createCache(expiryTimeInSeconds);
		cacheNameCounter++;
	}
	
	private void createCache(long expiryTimeInSeconds) {
		List<Element> elements = new ArrayList<>();
		// Copies the elements of an existing cache into the new one. On the constructor path cache
		// is still null, so nothing is copied.
		if (cache != null) {
			for (Object key : cache.getKeys()) {
				elements.add(cache.get(key));
			}
		}

		// unique per instance: class name plus the part of toString() after the '@'
		String cacheName = getClass().getSimpleName() + "_" + ((toString().indexOf("@") >= 0) ? toString().substring(toString().indexOf("@") + 1) : toString());
		log.debug("creating cache " + cacheName);
		// The arguments mean no disk overflow, not eternal, the given time-to-live, and an idle
		// time of 0, which sets no idle limit.
		cache = new Cache(cacheName, MAX_ELEMENTS_IN_MEMORY, false, false, expiryTimeInSeconds, 0);
		// Removing any cache with the same name first stops addCache from rejecting a duplicate
		// name.
		CacheManager.getInstance().removeCache(cacheName);
		CacheManager.getInstance().addCache(cache);

		for (Element element : elements) {
			cache.put(element);
		}
	}

	public void put(K key, V value) {
		cache.put(new Element(key, value));
	}

	public boolean invalidate(K key) {
		return cache.remove(key);
	}

	public void invalidateAll() {
		cache.removeAll();
	}

	public V get(K key) {
		V result = null;
		Element element = cache.get(key);
		if (element != null) {
			// Unchecked cast: whatever was stored under the key is returned as V.
			result = (V) element.getValue();
		}
		return result;
	}

}
