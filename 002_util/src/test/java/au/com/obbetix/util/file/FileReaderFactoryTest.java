/*
 * Checks how the factory picks a file reader: by a per-file setting, then a per-caller setting,
 * then the DEFAULT entry, and finally a built-in uncached standard reader. Cached readers are kept
 * per caller name in tiered-cache items and come back as the same instance until they are closed.
 * Hit-count notifiers can be attached to those items by caller and path, by path alone, or when
 * the reader is created. Tests change the shared settings object and restore it in finally blocks.
 */
package au.com.obbetix.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.exception.UnexpectedException;
import au.com.obbetix.util.HitCountNotificationProvider;
import au.com.obbetix.util.TieredCache;
import au.com.obbetix.util.file.MemoryMapped.MemoryMappedFileReader;
import au.com.obbetix.util.file.ram.RamFileReader;
import au.com.obbetix.util.file.standard.StandardFileReader;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class FileReaderFactoryTest {

	/**
	 * The settings are shared by all tests, and each test that changes them puts them back.
	 */
	private static OfflineFileReaderConfigData settings;

	@BeforeClass
	public static void settings() throws Exception {
		// The reader settings are written before ConfigurationManager fetches them.
		ReaderSettings.write();
		settings = ConfigurationManager.get(OfflineFileReaderConfigData.class);
	}

	/** A file under target/readers, named by its path relative to the module folder. */
	private static String file(String name, byte... content) throws Exception {
		// The path is relative, so it resolves against the working folder.
		File file = new File("target/readers", name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file.getPath();
	}

	/**
	 * Looks up the factory's item list for the caller and matches the exact path; it returns null
	 * when the caller has no list or the path is absent.
	 */
	private static TieredCache.ItemWrapper<String, FileReader> cached(String callingClass, String path) {
		List<TieredCache.ItemWrapper<String, FileReader>> items = FileReaderFactory.getFileReadersMap().get(callingClass);
		if (items != null) {
			for (TieredCache.ItemWrapper<String, FileReader> item : items) {
				if (item.getKey().equals(path)) {
					return item;
				}
			}
		}
		return null;
	}

	@Test
	public void unmanagedGivesANewStandardReaderEachCall() throws Exception {
		String path = file("plain.bin", (byte) 1);
		file("upper.bin", (byte) 2);
		// With management off, every call returns a new standard reader.
		settings.setEnableFileReaderManagement(false);
		try {
			FileReader first = FileReaderFactory.getFileReader(path, "unmanaged");
			assertTrue(first instanceof StandardFileReader);
			assertNotSame(first, FileReaderFactory.getFileReader(path, "unmanaged"));
			// missing as given, present in lower case
			assertEquals(2, FileReaderFactory.getFileReader("target/readers/UPPER.BIN", "unmanaged")
					.getFromOffsetReader(0, 1).readByte());
		} finally {
			// Management is turned back on so that later tests see it.
			settings.setEnableFileReaderManagement(true);
		}
		try {
			// With management back on, a missing file throws UnexpectedException.
			FileReaderFactory.getFileReader("target/readers/none.bin", "unmanaged");
			fail("read a missing file");
		} catch (UnexpectedException expected) {
		}
	}

	@Test
	public void configIsChosenPerFileThenPerClassThenDefaultThenBasic() throws Exception {
		ReaderSettings.CUSTOM_FILE.getParentFile().mkdirs();
		Files.write(ReaderSettings.CUSTOM_FILE.toPath(), new byte[] { 1, 2 });
		String custom = ReaderSettings.CUSTOM_FILE.getPath();
		String other = file("other.bin", (byte) 1, (byte) 2);

		// The per-file setting wins over the memory-mapped setting of this caller.
		assertTrue(FileReaderFactory.getFileReader(custom, ReaderSettings.MAPPED_CALLER) instanceof StandardFileReader);
		// For a file without its own setting, the caller's setting gives a memory-mapped reader.
		assertTrue(FileReaderFactory.getFileReader(other, ReaderSettings.MAPPED_CALLER) instanceof MemoryMappedFileReader);
		// An unknown caller falls back to DEFAULT, which gives a RAM reader.
		assertTrue(FileReaderFactory.getFileReader(other, "anyCaller") instanceof RamFileReader);
		FileReader basic = FileReaderFactory.getFileReader(other, ReaderSettings.BASIC_CALLER);
		assertTrue(basic instanceof StandardFileReader);
		// the class's big-endian setting
		assertEquals(0x0102, basic.getFromOffsetReader(0, 2).readWord());

		// Without DEFAULT the built-in choice applies: a new standard reader on each call and
		// nothing cached for the caller, and DEFAULT is put back afterwards.
		ReaderConfig defaults = settings.getReaderMap().remove("DEFAULT");
		try {
			FileReader builtIn = FileReaderFactory.getFileReader(other, "uncachedCaller");
			assertTrue(builtIn instanceof StandardFileReader);
			assertNotSame(builtIn, FileReaderFactory.getFileReader(other, "uncachedCaller"));
			assertEquals(null, FileReaderFactory.getFileReadersMap().get("uncachedCaller"));
		} finally {
			settings.getReaderMap().put("DEFAULT", defaults);
		}
	}

	@Test
	public void cachedReadersComeBackUntilClosed() throws Exception {
		String path = file("cached.bin", (byte) 1);
		FileReader reader = FileReaderFactory.getFileReader(path, "cacheCaller");
		// The same caller and path return the same cached instance.
		assertSame(reader, FileReaderFactory.getFileReader(path, "cacheCaller"));
		assertSame(reader, cached("cacheCaller", path).getValue());

		// Closing the reader removes its cache entry, so the next get creates a new one.
		reader.close();
		assertEquals(null, cached("cacheCaller", path));
		FileReader second = FileReaderFactory.getFileReader(path, "cacheCaller");
		assertNotSame(reader, second);

		// Closing by caller and path removes the entry.
		FileReaderFactory.closeFileReader("cacheCaller", path);
		assertEquals(null, cached("cacheCaller", path));

		FileReader third = FileReaderFactory.getFileReader(path, "cacheCaller");
		// Closing by path alone also removes this caller's entry.
		FileReaderFactory.closeFileReader(path);
		assertEquals(null, cached("cacheCaller", path));
		assertNotSame(third, FileReaderFactory.getFileReader(path, "cacheCaller"));

		// the same file under two classes: closing one class's reader evicts that reader alone, in either order
		FileReader mine = FileReaderFactory.getFileReader(path, "cacheCaller");
		FileReader theirs = FileReaderFactory.getFileReader(path, "otherCaller");
		mine.close();
		assertSame(theirs, cached("otherCaller", path).getValue());
		FileReader mineAgain = FileReaderFactory.getFileReader(path, "cacheCaller");
		assertNotSame(mine, mineAgain);
		theirs.close();
		assertSame(mineAgain, cached("cacheCaller", path).getValue());
		assertNotSame(theirs, FileReaderFactory.getFileReader(path, "otherCaller"));
	}

	@Test
	public void hitCountNotifiersReachTheCachedItem() throws Exception {
		String path = file("hits.bin", (byte) 1);
		FileReaderFactory.getFileReader(path, "hitCaller");
		TieredCache.ItemWrapper<String, FileReader> item = cached("hitCaller", path);
		// Records the current count as the baseline, since creating the reader may already have
		// counted hits.
		int hits = item.getHitCount();

		HitCountNotificationProvider byClass = new HitCountNotificationProvider();
		// A notifier attached by caller and path reaches the item until it is removed.
		FileReaderFactory.addHitCountNotifierToFileReader("hitCaller", path, byClass);
		byClass.incrementHitCount();
		assertEquals(hits + 1, item.getHitCount());
		FileReaderFactory.removeHitCountNotifierToFileReader("hitCaller", path, byClass);
		byClass.incrementHitCount();
		assertEquals(hits + 1, item.getHitCount());

		HitCountNotificationProvider byPath = new HitCountNotificationProvider();
		// Attached by path alone: two increments and one decrement give a net +1, for hits + 2 in
		// total.
		FileReaderFactory.addHitCountNotifierToFileReader(path, byPath);
		byPath.incrementHitCount();
		byPath.incrementHitCount();
		byPath.decrementHitCount();
		assertEquals(hits + 2, item.getHitCount());
		FileReaderFactory.removeHitCountNotifierToFileReader(path, byPath);
		byPath.incrementHitCount();
		assertEquals(hits + 2, item.getHitCount());

		HitCountNotificationProvider atCreation = new HitCountNotificationProvider();
		String other = file("hits2.bin", (byte) 1);
		// A notifier given at creation is attached from the start, so one increment gives a count
		// of 1.
		FileReaderFactory.getFileReader(other, "hitCaller", atCreation);
		atCreation.incrementHitCount();
		assertEquals(1, cached("hitCaller", other).getHitCount());
	}
}
