/*
 * Serializes work per string key by giving each key its own one-permit semaphore, held in a shared
 * static map. Callers pair aquireLock and releaseLock on the same thread. Waiters poll with short
 * timed tries and random sleeps. A holder that keeps the lock past lockReleaseTimeout is
 * interrupted, and its permit is released by the waiter.
 */
package au.com.obbetix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class LockByString {

	static Map<String, LockEntry> locks = new HashMap<String, LockEntry>();
	static long acquireLockTimeout = 2000000; // nanoseconds = 2ms
	static long lockReleaseTimeout = 5000; // millis

	public static void aquireLock(String lockKey) throws InterruptedException {
		LockEntry entry = null;

		// Lookup and insert run under the map's monitor, so two threads asking for a new key at
		// once get the same entry and semaphore.
		synchronized(locks) {
			if (locks.containsKey(lockKey))
				entry = locks.get(lockKey);
			else {
				entry = new LockEntry(lockKey);
				entry.lock = new Semaphore(1);
				locks.put(lockKey, entry);
			}
		}
		boolean acquiredLock = false;
		while (!acquiredLock) {
			// Each try waits at most 2,000,000 ns (2 ms) before the staleness check runs.
			acquiredLock = entry.lock.tryAcquire(acquireLockTimeout, TimeUnit.NANOSECONDS);
			if (!acquiredLock) {
				// A timestamp of -1 means the lock is free or its holder has not stamped it yet.
				if (entry.timestamp != -1 && System.currentTimeMillis() - entry.timestamp > lockReleaseTimeout) {
					// With the 5000 ms limit, a holder stamped at time t is still holding at
					// t+5001. It is interrupted and its permit released, and the loop then tries
					// again.
					if (entry.ownerThread != null) {
						entry.ownerThread.interrupt();
					}
					entry.lock.release();
				} else {
					// nextInt(5) gives a pause of 0 to 4 ms between tries.
					int randomNumOfMillisToWait = new Random(System.currentTimeMillis()).nextInt(5);
					Thread.sleep(randomNumOfMillisToWait);
				}
			}
		}
		// These stamps are set only after the permit is held; releaseLock compares ownerThread
		// with the caller.
		entry.timestamp = System.currentTimeMillis();
		entry.ownerThread = Thread.currentThread();
	}

	/**
	 * Release key from lock
	 *
	 * @param lockKey
	 */
	public static void releaseLock(String lockKey) {
		LockEntry entry = locks.get(lockKey);
		if (entry != null) {
			Semaphore s = entry.lock;
			// Callers other than the stamped owner do nothing; resetting timestamp to -1 stops
			// waiters treating the entry as stale.
			if (entry.ownerThread != null && entry.ownerThread == Thread.currentThread()) {
				entry.timestamp = -1;
				s.release();
			}
		}
	}

	private static class LockEntry {
		public LockEntry(String lockKey) {
			key = lockKey;
		}
		public String key;
		public Semaphore lock = null;
		public long timestamp = -1;
		public Thread ownerThread = null;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			LockEntry other = (LockEntry) obj;
			if (key == null) {
				if (other.key != null)
					return false;
			} else if (!key.equals(other.key))
				return false;
			return true;
		}
	}

}
