/*
 * Exercises ByteBuffer as a growable byte sequence: editing with append, insert and remove,
 * searching with indexOf, splitting on a separator with getNorthItem, and refusing bad arguments
 * with IllegalArgumentException.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ByteBufferTest {

	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	public void appendInsertRemoveAndRead() throws Exception {
		ByteBuffer buffer = new ByteBuffer();
		buffer.append(b("cde"));
		buffer.append(new byte[0]);
		buffer.insert(0, b("ab"));
		// Inserting at index 5, the current length, appends the h; the next insert at 5 then lands
		// before it, giving abcdefgh.
		buffer.insert(5, b("h"));
		buffer.insert(5, b("fg"));
		assertArrayEquals(b("abcdefgh"), buffer.getBytes());
		assertArrayEquals(b("cde"), buffer.getBytes(2, 3));

		buffer.remove(1, 2);
		assertArrayEquals(b("adefgh"), buffer.getBytes());
		buffer.remove(4, 2);
		assertArrayEquals(b("adef"), buffer.getBytes());
		buffer.remove(0, 4);
		assertEquals(0, buffer.length());
	}

	@Test
	public void indexOfAndNorthItems() throws Exception {
		ByteBuffer buffer = new ByteBuffer();
		buffer.append(b("a::bb::::ccc::d"));
		assertEquals(1, buffer.indexOf(b("::")));
		// The search starts at index 3, past the separator at 1, so the next match, at 5, is
		// found.
		assertEquals(5, buffer.indexOf(b("::"), 3));
		assertEquals(-1, buffer.indexOf(b("::x")));
		assertEquals(9, buffer.indexOf(b("cc")));

		assertArrayEquals(b("a"), buffer.getNorthItem(b("::"), 0));
		assertArrayEquals(b("bb"), buffer.getNorthItem(b("::"), 1));
		// Two separators side by side give an empty item at index 2 rather than being skipped;
		// past the last item the result is null.
		assertArrayEquals(new byte[0], buffer.getNorthItem(b("::"), 2));
		assertArrayEquals(b("ccc"), buffer.getNorthItem(b("::"), 3));
		assertArrayEquals(b("d"), buffer.getNorthItem(b("::"), 4));
		assertNull(buffer.getNorthItem(b("::"), 5));
	}

	@Test
	public void invalidArgumentsAreRefused() throws Exception {
		ByteBuffer buffer = new ByteBuffer();
		buffer.append(b("abc"));
		// Each call breaks one precondition: a null array, a position past the end, a range
		// running beyond the 3 bytes, a zero length, an empty pattern or separator, or a negative
		// item index.
		Runnable[] calls = {
				() -> { try { buffer.append(null); } catch (java.io.IOException e) { throw new RuntimeException(e); } },
				() -> { try { buffer.insert(4, b("x")); } catch (java.io.IOException e) { throw new RuntimeException(e); } },
				() -> { try { buffer.remove(1, 3); } catch (java.io.IOException e) { throw new RuntimeException(e); } },
				() -> buffer.getBytes(0, 0),
				() -> buffer.getBytes(2, 2),
				() -> buffer.indexOf(new byte[0]),
				() -> buffer.getNorthItem(b(","), -1),
				() -> buffer.getNorthItem(new byte[0], 1) };
		for (Runnable call : calls) {
			try {
				call.run();
				fail("accepted an invalid argument");
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
