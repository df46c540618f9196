/*
 * Checks that RuntimeUtils reports JVM memory, processor and thread figures that agree with each
 * other and with Runtime, and that LockByString gives mutual exclusion per key. The lock test
 * first holds a key while a second thread waits on it. It then shows a different key is still
 * free, and releases the first key so the waiter can finish. Finally four threads race on one key,
 * each doing a read, a sleep and a write on a shared counter.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class RuntimeAndLockTest {

	@Test
	public void memoryFiguresAndDescriptions() {
		long allocated = RuntimeUtils.getAllocatedMemory();
		long free = RuntimeUtils.getFreeMemory();
		long used = RuntimeUtils.getUsedMemory();
		// the figures are read one after another, so allow for allocation in between
		assertTrue(Math.abs(used - (allocated - free)) < 16 * 1024 * 1024);
		assertTrue(RuntimeUtils.getMaximumMemory() >= allocated);
		// The megabyte figure is whole division, so 268,435,456 bytes gives 256 and any remainder
		// is dropped.
		assertEquals(RuntimeUtils.getMaximumMemory() / (1024 * 1024), RuntimeUtils.getMaximumMemoryMb());
		assertTrue(RuntimeUtils.getFreeTotalMemory() > 0);
		assertTrue(RuntimeUtils.getUsedMemoryDescription().endsWith(" bytes"));
		assertTrue(RuntimeUtils.getUsedMemoryDescriptionKb().endsWith(" Kb"));
		assertTrue(RuntimeUtils.getFreeTotalMemoryDescriptionMb().endsWith(" Mb"));
		assertEquals(Runtime.getRuntime().availableProcessors(), RuntimeUtils.getAvailableProcessors());
		assertTrue(RuntimeUtils.getNumExecutingThreads() >= 1);
		RuntimeUtils.gc();
		assertTrue(RuntimeUtils.getTotalGCTime() >= 0);
	}

	@Test
	public void secondThreadWaitsForTheKey() throws Exception {
		LockByString.aquireLock("part-1");
		final AtomicBoolean acquired = new AtomicBoolean();
		final CountDownLatch done = new CountDownLatch(1);
		Thread other = new Thread(() -> {
			try {
				LockByString.aquireLock("part-1");
				acquired.set(true);
				LockByString.releaseLock("part-1");
			} catch (InterruptedException e) {
				// not expected
			}
			done.countDown();
		});
		other.start();
		// The pause gives the other thread time to reach aquireLock and block there before the
		// check.
		Thread.sleep(300);
		assertFalse(acquired.get());
		// another key is free meanwhile
		LockByString.aquireLock("part-2");
		LockByString.releaseLock("part-2");
		// Only this release lets the waiting thread through; the latch then allows it up to five
		// seconds to finish.
		LockByString.releaseLock("part-1");
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertTrue(acquired.get());

		// four threads taking one key in turn never hold it at once
		final int[] counter = { 0 };
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				try {
					for (int i = 0; i < 15; i++) {
						LockByString.aquireLock("part-3");
						// The sleep between read and write widens the window in which an unlocked
						// increment would be lost; 4 threads times 15 rounds must give exactly 60.
						int seen = counter[0];
						Thread.sleep(1);
						counter[0] = seen + 1;
						LockByString.releaseLock("part-3");
					}
				} catch (InterruptedException e) {
					// not expected
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(60, counter[0]);
	}
}
