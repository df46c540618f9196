/*
 * Exercises a two-tier cache: the eldest entry of a full LRU tier drops into an LFU tier, a hit in
 * the LFU tier promotes the entry back, and a full LFU tier evicts its least-hit entry. Hit counts
 * come from gets and from attached notifiers. The hit statistics from gets are applied on the
 * cache's worker thread, so tests poll with await before checking them. The last test hammers gets
 * from four threads to confirm that no entry is lost or duplicated.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;

public class TieredCacheTest {

	/** Hit statistics run on the cache's worker thread: wait for them. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 5 seconds.
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/**
	 * Lists the keys in entry-set order, which the tests show as the LRU tier from eldest to
	 * newest, followed by the LFU tier.
	 */
	private static List<String> keys(TieredCache<String, Integer> cache) {
		List<String> keys = new ArrayList<String>();
		for (TieredCache.ItemWrapper<String, Integer> item : cache.getEntrySet()) {
			keys.add(item.getKey());
		}
		return keys;
	}

	@Test
	public void eldestDropsToLfuAndAHitPromotesItBack() throws Exception {
		// Going by the tests' own comments, the first size bounds the LRU tier and the second
		// bounds the LFU tier.
		final TieredCache<String, Integer> cache = new TieredCache<String, Integer>(2, 2);
		assertNull(cache.put("a", 1));
		cache.put("b", 2);
		// put returns the value it replaced, and null for a new key.
		assertEquals(Integer.valueOf(2), cache.put("b", 20));
		cache.put("c", 3);
		// "a" was the eldest in the LRU tier and now sits in the LFU tier
		assertEquals(java.util.Arrays.asList("b", "c", "a"), keys(cache));

		// The get returns a's value, and the promotion it triggers shows up only after the worker
		// runs.
		assertEquals(Integer.valueOf(1), cache.get("a"));
		// promoted back; "b" is now the eldest and drops
		await(() -> keys(cache).equals(java.util.Arrays.asList("c", "a", "b")));
		assertEquals(Integer.valueOf(20), cache.get("b", true));
		assertNull(cache.get("zz"));
	}

	@Test
	public void fullLfuTierEvictsItsLeastHitItem() throws Exception {
		final TieredCache<String, Integer> cache = new TieredCache<String, Integer>(1, 2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.put("c", 3);
		// LRU: c; LFU: a, b
		HitCountNotificationProvider notifier = new HitCountNotificationProvider();
		// Two increments through this notifier give a a count of 2, while b stays at 0.
		cache.addHitCountNotifier("a", notifier);
		notifier.incrementHitCount();
		notifier.incrementHitCount();
		cache.put("d", 4);
		// c drops into the full LFU tier, pushing out b, the least hit
		assertNull(cache.get("b", true));
		assertEquals(Integer.valueOf(1), cache.get("a", true));
		assertEquals(Integer.valueOf(3), cache.get("c", true));

		// Once the notifier is removed, further increments no longer reach the item, so the count
		// stays at 2.
		cache.removeHitCountNotifier("a", notifier);
		notifier.incrementHitCount();
		for (TieredCache.ItemWrapper<String, Integer> item : cache.getEntrySet()) {
			if (item.getKey().equals("a")) {
				assertEquals(2, item.getHitCount());
			}
		}

		cache.remove("d");
		cache.remove("a");
		assertEquals(java.util.Arrays.asList("c"), keys(cache));
	}

	@Test
	public void notifierGivenAtPutCountsHits() throws Exception {
		final TieredCache<String, Integer> cache = new TieredCache<String, Integer>(5);
		HitCountNotificationProvider notifier = new HitCountNotificationProvider();
		cache.put("a", 1, notifier);
		notifier.incrementHitCount();
		cache.get("a");
		// One notifier increment plus one get makes 2; only the get's hit goes through the worker.
		await(() -> cache.getEntrySet().get(0).getHitCount() == 2);
		// A notifier change applies at once, so no await is needed here.
		notifier.decrementHitCount();
		assertEquals(1, cache.getEntrySet().get(0).getHitCount());
	}

	@Test
	public void aKeyPutAgainKeepsNoOldValueInTheLfuTier() {
		TieredCache<String, Integer> cache = new TieredCache<String, Integer>(1, 2);
		cache.put("a", 1);
		cache.put("b", 2);
		// "a" drops into the LFU tier, then comes back with a new value
		cache.put("a", 3);
		assertEquals(Integer.valueOf(3), cache.get("a", true));
		cache.remove("a");
		assertNull(cache.get("a", true));
		assertEquals(java.util.Arrays.asList("b"), keys(cache));
	}

	@Test(timeout = 60000)
	public void concurrentGetsKeepEveryEntry() throws Exception {
		for (int round = 0; round < 10; round++) {
			final TieredCache<Integer, Integer> cache = new TieredCache<Integer, Integer>(64, 64);
			for (int i = 0; i < 64; i++) {
				cache.put(i, i);
			}
			List<Thread> threads = new ArrayList<Thread>();
			for (int t = 0; t < 4; t++) {
				// Seeding each thread's generator makes the key sequences repeatable.
				final Random random = new Random(t);
				Thread thread = new Thread(() -> {
					for (int i = 0; i < 50000; i++) {
						cache.get(random.nextInt(64), true);
					}
				});
				thread.start();
				threads.add(thread);
			}
			for (Thread thread : threads) {
				thread.join();
			}
			Set<Integer> keys = new HashSet<Integer>();
			for (TieredCache.ItemWrapper<Integer, Integer> item : cache.getEntrySet()) {
				keys.add(item.getKey());
			}
			// Both the count of distinct keys and the entry count must stay 64, ruling out loss
			// and duplication.
			assertEquals(64, keys.size());
			assertEquals(64, cache.getEntrySet().size());
		}
	}
}
