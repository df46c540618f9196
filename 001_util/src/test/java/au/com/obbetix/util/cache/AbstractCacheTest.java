/*
 * Checks AbstractCache through a minimal String-to-Long subclass: put and get, removal of one key
 * or of all keys, and time-based expiry set in seconds through the constructor.
 */
package au.com.obbetix.util.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AbstractCacheTest {

	static class PriceCache extends AbstractCache<String, Long> {
		PriceCache() {
		}

		PriceCache(long expiryTimeInSeconds) {
			super(expiryTimeInSeconds);
		}
	}

	@Test
	public void putGetAndInvalidate() {
		PriceCache cache = new PriceCache();
		cache.put("bolt", 120L);
		cache.put("nut", 30L);
		assertEquals(Long.valueOf(120), cache.get("bolt"));
		// invalidate reports true only when it removed an entry, so a second call on the same key
		// gives false.
		assertTrue(cache.invalidate("bolt"));
		assertFalse(cache.invalidate("bolt"));
		assertNull(cache.get("bolt"));
		cache.invalidateAll();
		assertNull(cache.get("nut"));
	}

	@Test
	public void entriesExpire() throws Exception {
		PriceCache cache = new PriceCache(1);
		cache.put("bolt", 120L);
		assertEquals(Long.valueOf(120), cache.get("bolt"));
		// Sleeping 2.1 seconds against a 1-second expiry leaves margin for timer granularity.
		Thread.sleep(2100);
		assertNull(cache.get("bolt"));
	}
}
