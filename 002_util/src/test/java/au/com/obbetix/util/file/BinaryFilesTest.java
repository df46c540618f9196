/*
 * Exercises the binary file classes: a standard file's string forms, alignment and positioned
 * access, byte-for-byte agreement between the file writer and the in-memory writer, and a buffered
 * file that holds writes past the end until it flushes. The buffered tests trace the exact bytes,
 * in little- and big-endian order, that reach the disk.
 */
package au.com.obbetix.util.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import au.com.obbetix.util.file.ram.ByteArrayFileWriter;
import au.com.obbetix.util.file.standard.StandardBinaryFile;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.apache.commons.lang.StringUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryFilesTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Builds the position and length pair that the positioned read and write overloads take.
	 */
	static PositionAndLength at(final int position, final int length) {
		return new PositionAndLength() {
			@Override
			public int getPosition() {
				return position;
			}

			@Override
			public int getLength() {
				return length;
			}
		};
	}

	@Test
	public void standardBinaryFileStringsAlignmentAndPositions() throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(temp.newFile(), "rw")) {
			StandardBinaryFile file = new StandardBinaryFile(raf);
			// The one-byte prefix plus "part" takes 5 bytes, "nut" with its zero takes 4 (9), and
			// the fixed field takes 4 (13); align(8) then pads to 16.
			file.writeLengthPrefixString("part");
			file.writeZeroString("nut");
			file.writeFixedZeroString("ab", 4);
			file.align(8);
			assertEquals(16, file.getPointer());
			// When the pointer is already aligned, align leaves it where it is.
			file.align(8);
			assertEquals(16, file.getPointer());
			// A byte at 16, a word at 17-18 and a long at 19-26 bring the length to 27.
			file.writeByte(at(16, 1), (short) 7);
			file.writeWord(at(17, 2), 513);
			file.writeLong(at(19, 8), 1L << 40);

			file.seek(0);
			assertEquals("part", file.readLengthPrefixString());
			assertEquals("nut", file.readZeroString());
			assertEquals("ab", file.readFixedZeroString(4));
			assertEquals(7, file.readShort(at(16, 1)));
			assertEquals(513, file.readWord(at(17, 2)));
			assertEquals(1L << 40, file.readLong(at(19, 8)));
			assertEquals(27, file.length());
		}
	}

	@Test
	public void writersAgreeOnStringBytes() throws Exception {
		// At 300 characters the name is longer than the one-byte prefix can describe.
		String longName = StringUtils.repeat("x", 300);
		ByteArrayFileWriter bytes = new ByteArrayFileWriter();
		try (RandomAccessFile raf = new RandomAccessFile(temp.newFile(), "rw")) {
			StandardBinaryFile file = new StandardBinaryFile(raf);
			for (FileWriter writer : new FileWriter[] { file, bytes }) {
				// a letter of two bytes fills a field of two
				writer.writeFixedString("\u00c4b", 2);
				writer.writeLengthPrefixString("\u00c4b");
				// the one-byte prefix holds at most 255 bytes
				writer.writeLengthPrefixString(longName);
				writer.writeZeroString("nut");
				writer.writeByte((short) 7);
			}
			file.seek(0);
			// Both writers must produce identical bytes.
			assertArrayEquals(file.read((int) file.length()), bytes.getBytes());
			file.seek(0);
			// Ä takes two bytes in UTF-8, so the two-byte field holds only it and b is dropped.
			assertEquals("\u00c4", file.readFixedString(2));
			assertEquals("\u00c4b", file.readLengthPrefixString());
			// The long name comes back cut to its first 255 bytes.
			assertEquals(longName.substring(0, 255), file.readLengthPrefixString());
			assertEquals("nut", file.readZeroString());
			assertEquals(7, file.readByte());
		}
	}

	@Test
	public void bufferedFileHoldsWritesPastTheEndUntilFlushed() throws Exception {
		File path = temp.newFile();
		Files.write(path.toPath(), new byte[] { 1, 2, 3, 4 });
		BufferedStandardBinaryFile file = new BufferedStandardBinaryFile(new RandomAccessFile(path, "rw"), 64);
		// The file opens with its pointer at the end, offset 4.
		assertEquals(4, file.getPointer());
		// A dword, a word and a fixed string of 3 add 4+2+3 bytes past the end, giving length 13,
		// while the disk still holds 4.
		file.writeDWord(0xCAFEBABEL);
		file.writeWord(0xBEEF);
		file.writeFixedString("xy", 3);
		assertEquals(13, file.length());
		assertEquals(4, path.length());

		// writes inside the file go straight to it
		file.seek(1);
		file.writeByte((short) 9);
		assertEquals(9, Files.readAllBytes(path.toPath())[1]);

		// the buffered bytes read back before any flush
		file.seek(4);
		assertEquals(0xCAFEBABEL, file.readDWord());
		assertEquals(0xBEEF, file.readWord());
		assertEquals("xy", file.readFixedTrimmedString(3));
		// a high top byte decodes from the buffer as it does from the file
		file.setSigned(true);
		file.seek(4);
		// With the signed flag on, the top bit of 0xCAFEBABE makes the value 3405691582 -
		// 4294967296 = -889275714.
		assertEquals(-889275714L, file.readDWord());
		file.setSigned(false);
		file.seek(0);
		assertEquals(1, file.readByte());

		file.close();
		// The bytes are little-endian: the dword is BE BA FE CA and the word is EF BE, then xy is
		// padded with a zero to 3 bytes, and the 9 written at offset 1 is kept.
		assertArrayEquals(new byte[] { 1, 9, 3, 4, (byte) 0xBE, (byte) 0xBA, (byte) 0xFE, (byte) 0xCA, (byte) 0xEF, (byte) 0xBE, 'x', 'y', 0 },
				Files.readAllBytes(path.toPath()));
	}

	@Test
	public void bufferedFileWritesPastTheEndAsTheFileItselfWould() throws Exception {
		File path = temp.newFile();
		Files.write(path.toPath(), new byte[] { 1, 2, 3, 4 });
		BufferedStandardBinaryFile file = new BufferedStandardBinaryFile(new RandomAccessFile(path, "rw"), 64);
		// Switches to big-endian so that the bytes appear in the order they were written.
		file.setEndian(FromOffsetBinaryFileReader.BIG_ENDIAN);
		// this write starts inside the file and ends past it
		file.seek(2);
		// Offsets 2-5 take 0A 0B 0C 0D, which overwrites 3 and 4 and extends the file.
		file.writeDWord(0x0A0B0C0DL);
		file.writeZeroString("ab");
		// "ab" with its zero takes offsets 6-8, and then the length prefix 2 is followed by C3 84,
		// the UTF-8 bytes of Ä.
		file.writeLengthPrefixString("\u00c4");
		file.writeWord(0x0102);
		// The final word at offsets 12-13 brings the length to 14.
		assertEquals(14, file.length());
		file.close();
		assertArrayEquals(new byte[] { 1, 2, 10, 11, 12, 13, 'a', 'b', 0, 2, (byte) 0xC3, (byte) 0x84, 1, 2 },
				Files.readAllBytes(path.toPath()));
	}

	@Test
	public void bufferedFileFlushesWhenTheBufferFills() throws Exception {
		File path = temp.newFile();
		// With an 8-byte buffer, each filled buffer is flushed, so all 16 bytes are on disk before
		// close.
		BufferedStandardBinaryFile file = new BufferedStandardBinaryFile(new RandomAccessFile(path, "rw"), 8);
		file.writeDWord(1);
		file.writeDWord(2);
		file.writeLong(3);
		assertEquals(16, path.length());
		file.seek(0);
		assertEquals(1, file.readDWord());
		assertEquals(2, file.readDWord());
		assertEquals(3, file.readLong());
		file.close();
	}
}
