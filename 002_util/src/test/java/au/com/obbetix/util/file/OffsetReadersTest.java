/*
 * Runs a round trip. writeValues writes one value of each width in a chosen byte order, and
 * assertValues reads them back from offset 8, first unsigned and then signed. The test writes both
 * byte orders through StandardBinaryFile and ByteArrayFileWriter. It reads each file with the
 * standard, memory-mapped, RAM and already-closed readers, so every reader must give the same
 * values.
 */
package au.com.obbetix.util.file;

import static org.junit.Assert.assertEquals;

import au.com.obbetix.util.file.MemoryMapped.MemoryMappedFileReader;
import au.com.obbetix.util.file.ram.ByteArrayFileWriter;
import au.com.obbetix.util.file.ram.RamFileReader;
import au.com.obbetix.util.file.standard.StandardBinaryFile;
import au.com.obbetix.util.file.standard.StandardFileReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OffsetReadersTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/** 8 bytes of padding, then one value of each width: 32 bytes. */
	static void writeValues(FileWriter writer, short endian) throws Exception {
		// The byte order is set before the first write, so every multi-byte value uses it.
		writer.setEndian(endian);
		// The padding makes reads start at a nonzero offset.
		writer.write(new byte[8]);
		writer.writeByte((short) 250);
		writer.writeWord(65534);
		writer.writeDWord(0xCAFEBABEL);
		writer.writeLong(-5L);
		// The float is stored as its int bits through writeDWord, which readFloat must turn back
		// into 1.5.
		writer.writeDWord(Float.floatToIntBits(1.5f));
		// The double goes in as raw bytes from a ByteBuffer in the same order as the writer.
		ByteBuffer d = ByteBuffer.allocate(8).order(endian == FromOffsetBinaryFileReader.BIG_ENDIAN
				? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN);
		writer.write(d.putDouble(-2.25).array());
		writer.writeFixedString("\u00c4BC", 5);
	}

	static void assertValues(FileReader reader, short endian) throws Exception {
		reader.setEndian(endian);
		reader.setSigned(false);
		// Reading starts at offset 8 and takes the 32 bytes of values: 1 + 2 + 4 + 8 + 4 + 8 + 5.
		FromOffsetBinaryFileReader in = reader.getFromOffsetReader(8, 32);
		assertEquals(250, in.readByte());
		assertEquals(65534, in.readWord());
		// 0xCAFEBABE read unsigned is 3405691582.
		assertEquals(3405691582L, in.readDWord());
		assertEquals(-5L, in.readLong());
		assertEquals(1.5f, in.readFloat(), 0f);
		assertEquals(-2.25, in.readDouble(), 0);
		// the string's bytes, not its characters, fill the field
		assertEquals("\u00c4BC", in.readFixedTrimmedString(5));
		// The pointer is an absolute file position, so 8 is subtracted to get the 32 bytes read.
		assertEquals(32, in.getPointer() - 8);

		// A new offset reader is taken after the signed flag changes.
		reader.setSigned(true);
		in = reader.getFromOffsetReader(8, 32);
		// 250 read signed is 250 - 256 = -6, and 65534 becomes -2.
		assertEquals(-6, in.readByte());
		assertEquals(-2, in.readWord());
		// 3405691582 - 4294967296 = -889275714.
		assertEquals(-889275714L, in.readDWord());
		// Seeks to absolute position 35, the start of the 5-byte string field.
		in.seek(8 + 1 + 2 + 4 + 8 + 4 + 8);
		// Unlike readFixedTrimmedString, readFixedString keeps the trailing zero byte.
		assertEquals("\u00c4BC\0", in.readFixedString(5));
		// The file holds 8 bytes of padding plus 32 bytes of values, 40 in all.
		assertEquals(40, reader.length());
	}

	private File standardFile(short endian) throws Exception {
		File file = temp.newFile();
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			writeValues(new StandardBinaryFile(raf), endian);
		}
		return file;
	}

	private File byteArrayFile(short endian) throws Exception {
		ByteArrayFileWriter writer = new ByteArrayFileWriter();
		writeValues(writer, endian);
		File file = temp.newFile();
		// ByteArrayFileWriter holds the bytes in memory, so they are saved to disk for the readers
		// to open.
		Files.write(file.toPath(), writer.getBytes());
		return file;
	}

	@Test
	public void readersReadWhatTheWritersWroteInBothEndians() throws Exception {
		for (short endian : new short[] { FromOffsetBinaryFileReader.LITTLE_ENDIAN, FromOffsetBinaryFileReader.BIG_ENDIAN }) {
			for (File file : new File[] { standardFile(endian), byteArrayFile(endian) }) {
				assertValues(new StandardFileReader(file.getPath()), endian);
				assertValues(new MemoryMappedFileReader(file.getPath()), endian);
				// With 16-byte pages, the long at bytes 15-22 and the double at 27-34 each cross a
				// page boundary.
				assertValues(new MemoryMappedFileReader(file.getPath(), 16), endian);
				assertValues(new RamFileReader(file.getPath()), endian);
				// once closed, each read opens the file for itself, set up and placed as before
				StandardFileReader closed = new StandardFileReader(file.getPath());
				closed.close();
				assertValues(closed, endian);
			}
		}
	}
}
