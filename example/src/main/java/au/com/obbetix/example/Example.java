/*
 * Writes four records, each a 4-byte key followed by a 12-byte name, in ascending key order to a
 * temporary file, then reads back every record with key 20 through PartIndex. It then serializes
 * an array of price levels, per-part prices, surcharges and unit sell packs with
 * PartPricesSerializer. It reads the array back from the bytes and prints both results.
 */
package au.com.obbetix.example;

import au.com.obbetix.util.file.FromOffsetBinaryFileReader;
import au.com.obbetix.util.file.SingleRecordLongIndexFileReader;
import au.com.obbetix.util.file.standard.StandardBinaryFile;
import au.com.obbetix.util.serialization.PartPricesSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Writes a sorted file of fixed-length records, finds a key in it through FileReaderFactory, and
 * round-trips part prices through PartPricesSerializer.
 */
public class Example {

	/** Record: a 4-byte key, then a 12-byte part name. */
	static class PartIndex extends SingleRecordLongIndexFileReader<String> {
		PartIndex(String filePath) {
			// The class name serves as the caller name that reader settings are looked up by.
			super(filePath, Example.class.getName());
		}

		@Override
		protected int getRecordLength() {
			return 16;
		}

		@Override
		protected String read(FromOffsetBinaryFileReader offsetReader) throws IOException {
			// A record prints as its key and trimmed name, such as "20 NUT".
			return offsetReader.readDWord() + " " + offsetReader.readFixedTrimmedString(12);
		}
	}

	public static void main(String[] args) throws IOException {
		File file = File.createTempFile("parts", ".idx");
		file.deleteOnExit();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			StandardBinaryFile writer = new StandardBinaryFile(raf);
			// The keys are ascending, as the search needs; key 20 appears twice, so find returns
			// both of its records.
			long[] keys = { 10, 20, 20, 30 };
			String[] names = { "BOLT", "NUT", "WASHER", "SCREW" };
			for (int i = 0; i < keys.length; i++) {
				writer.writeDWord(keys[i]);
				// A 4-byte key plus a 12-byte name gives the 16 bytes that getRecordLength
				// reports.
				writer.writeFixedString(names[i], 12);
			}
		}
		System.out.println("Records with key 20: " + new PartIndex(file.getPath()).find(20L));

		// The middle part has no prices (null), and 3000000000 is beyond the int range, so the
		// prices are longs.
		Object[] partPrices = { new String[] { "RETAIL", "TRADE" },
				new long[][] { { 1250, 990 }, null, { 3000000000L, 2500000000L } },
				new long[] { 0, 150, 0 }, new short[] { 1, 10, 0 } };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PartPricesSerializer.serializeToStream(partPrices, out);
		// 3 matches the three entries in each per-part array.
		Object[] read = PartPricesSerializer.deserializeFromStream(new ByteArrayInputStream(out.toByteArray()), 3);
		System.out.println("Part prices in " + out.size() + " bytes: levels " + Arrays.toString((String[]) read[0])
				+ ", prices " + Arrays.deepToString((long[][]) read[1]) + ", surcharges "
				+ Arrays.toString((long[]) read[2]) + ", unit sell packs " + Arrays.toString((short[]) read[3]));
	}
}
