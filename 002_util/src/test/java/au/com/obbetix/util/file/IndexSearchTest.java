/*
 * Tests binary search over sorted fixed-length records on disk. The records helper writes a zero
 * header and then 8-byte records (a key and a code). The first test builds a searcher from
 * IndexSearcherFactory and checks the inclusive range of record indexes it returns for each key,
 * or null when the key is absent. The second test subclasses the long-keyed and string-keyed
 * single-record readers and checks what find and readAll return. The settings file is written once
 * before any test, so a reader can be built.
 */
package au.com.obbetix.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import au.com.obbetix.util.file.standard.StandardBinaryFile;
import au.com.obbetix.util.file.standard.StandardFileReader;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexSearchTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@BeforeClass
	public static void settings() throws Exception {
		// Every test in this class builds readers, so the settings file has to exist before
		// ConfigurationManager first reads it; the call returns at once if another test class
		// already wrote it.
		ReaderSettings.write();
	}

	/** Records of 8 bytes: a dword key and a 4-character code, after a header of headerLength bytes. */
	private File records(int headerLength, long[] keys, String[] codes) throws Exception {
		File file = temp.newFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			StandardBinaryFile writer = new StandardBinaryFile(raf);
			// The zero-filled header shifts record i to byte headerLength + 8 * i.
			writer.write(new byte[headerLength]);
			for (int i = 0; i < keys.length; i++) {
				writer.writeDWord(keys[i]);
				writer.writeFixedString(codes[i], 4);
			}
		}
		return file;
	}

	/**
	 * Reads the first field of a record as the key that the searcher compares with the searched
	 * value.
	 */
	static final ValueReader<Long> KEY = new ValueReader<Long>() {
		@Override
		public Long readValue(FromOffsetBinaryFileReader reader) throws IOException {
			return reader.readDWord();
		}
	};

	private static String range(ResultRecordRange range) {
		// Gives the inclusive record indexes as "start-end", or null, so that a miss can be
		// checked with assertNull.
		return range == null ? null : range.getStartRecord() + "-" + range.getEndRecord();
	}

	@Test
	public void findsTheRangeOfEqualKeys() throws Exception {
		// Runs by record index: 3 at 0-2, 5 at 3, 7 at 4-7, 9 at 8, 12 at 9-10. The searches cover
		// a run's first and last records, a key below the first, one between keys and one above
		// the last.
		long[] keys = { 3, 3, 3, 5, 7, 7, 7, 7, 9, 12, 12 };
		String[] codes = new String[keys.length];
		Arrays.fill(codes, "x");
		FileReader reader = new StandardFileReader(records(0, keys, codes).getPath());
		IndexFileSearcher<Long> searcher = IndexSearcherFactory.getIndexSearcher(reader, KEY, 8);

		assertEquals("0-2", range(searcher.search(3L)));
		assertEquals("3-3", range(searcher.search(5L)));
		assertEquals("4-7", range(searcher.search(7L)));
		assertEquals("9-10", range(searcher.search(12L)));
		assertNull(searcher.search(1L));
		assertNull(searcher.search(8L));
		assertNull(searcher.search(13L));

		FileReader withHeader = new StandardFileReader(records(6, keys, codes).getPath());
		// With a 6-byte header and 6 passed as the header length, indexes still count from the
		// first record, so 7 is still found at 4-7.
		assertEquals("4-7", range(IndexSearcherFactory.<Long>getIndexSearcher(withHeader, KEY, 8, 6).search(7L)));
		// With 5 added, the test expects only record 4, the last of the first five records, as if
		// the search stopped there.
		assertEquals("4-4", range(IndexSearcherFactory.<Long>getIndexSearcher(withHeader, KEY, 8, 6, 5).search(7L)));
	}

	static class Codes extends SingleRecordLongIndexFileReader<String> {
		Codes(String path) {
			super(path, "indexCaller");
		}

		@Override
		protected int getRecordLength() {
			return 8;
		}

		@Override
		protected String read(FromOffsetBinaryFileReader reader) throws IOException {
			// The key and the trimmed code are joined, so key 20 with code "B" gives "20B".
			return reader.readDWord() + reader.readFixedTrimmedString(4);
		}
	}

	/** Records of 6 bytes: a 4-character name, then a word. */
	static class Names extends SingleRecordStringIndexFileReader<Integer> {
		Names(String path, boolean partial) {
			super(path, "indexCaller", partial);
		}

		@Override
		protected int getRecordLength() {
			return 6;
		}

		@Override
		protected int getTextToCompareLength() {
			// Only the 4-byte name is compared, not the word stored after it.
			return 4;
		}

		@Override
		protected Integer read(FromOffsetBinaryFileReader reader) throws IOException {
			// Skips the name so that the word following it is read as the value.
			reader.readFixedString(4);
			return reader.readWord();
		}
	}

	@Test
	public void subclassesFindAndReadAllRecords() throws Exception {
		// Key 20 sits at records 1 and 2, so find returns both values in file order; key 25 gives
		// an empty list rather than null.
		Codes codes = new Codes(records(0, new long[] { 10, 20, 20, 30 }, new String[] { "A", "B", "C", "D" }).getPath());
		assertEquals(Arrays.asList("20B", "20C"), codes.find(20L));
		assertTrue(codes.find(25L).isEmpty());

		File names = temp.newFile();
		try (RandomAccessFile raf = new RandomAccessFile(names, "rw")) {
			StandardBinaryFile writer = new StandardBinaryFile(raf);
			// The names are written in ascending order, which the search relies on.
			String[] sorted = { "BOLT", "NUT", "NUTS", "PIN" };
			for (int i = 0; i < sorted.length; i++) {
				writer.writeFixedString(sorted[i], 4);
				writer.writeWord(i + 1);
			}
		}
		// The test expects " nut " to match "NUT" exactly, so the key is trimmed and compared
		// without regard to case; "NUTS" is not included when partial is false.
		assertEquals(Arrays.asList(2), new Names(names.getPath(), false).find(" nut "));
		// With partial set, "NU" matches both "NUT" and "NUTS", giving words 2 and 3.
		assertEquals(Arrays.asList(2, 3), new Names(names.getPath(), true).find("NU"));
		List<Integer> all = new Names(names.getPath(), false).readAll();
		assertEquals(Arrays.asList(1, 2, 3, 4), all);
		// "WASHER" is longer than the 4-byte name field and matches nothing.
		assertTrue(new Names(names.getPath(), false).find("WASHER").isEmpty());
	}
}
