/*
 * Tests DecodeCustomRLE and ImageSlicer. A small 8-bit bitmap without a file header is built in
 * memory and encoded by a helper into the form the decoder reads: a little-endian decoded size,
 * then groups of a flag byte, literals and back-references. The result is decoded and checked
 * pixel by pixel, and the slicer is checked against a pixel set in a larger image.
 */
package au.com.obbetix.util.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

public class ImagesTest {

	private static final int BLUE = 0xFF0000FF;
	private static final int RED = 0xFFFF0000;

	/** An 8-bit BMP without file header: info header, a 2-colour palette, 4 x 2 pixels. */
	private static byte[] bitmap() {
		ByteBuffer bmp = ByteBuffer.allocate(40 + 8 + 8).order(ByteOrder.LITTLE_ENDIAN);
		bmp.putInt(40).putInt(4).putInt(2).putShort((short) 1).putShort((short) 8).putInt(0).putInt(8)
				.putInt(0).putInt(0).putInt(2).putInt(0);
		bmp.put(new byte[] { (byte) 255, 0, 0, 0, 0, 0, (byte) 255, 0 });
		// Both pixel rows use palette indexes 0, 1, 1, 0, which the test expects to come out as
		// blue, red, red, blue.
		bmp.put(new byte[] { 0, 1, 1, 0, 0, 1, 1, 0 });
		return bmp.array();
	}

	/** Encodes literal bytes, except that the last row repeats the first through a back-reference. */
	private static byte[] encode(byte[] data, int decodedSize) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ByteBuffer size = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(decodedSize);
		out.write(size.array(), 0, 4);
		// Only the last four bytes, the second pixel row, are sent as a back-reference; for the
		// 56-byte bitmap that leaves 52 literals, in six groups of 8 and a final group of 4.
		int literals = data.length - 4;
		int i = 0;
		while (i < literals) {
			int count = Math.min(8, literals - i);
			// Only the last group, when it is shorter than 8, ends with a back-reference.
			boolean backReference = i + count == literals && count < 8;
			// There is one set bit per literal; a final group of 4 gives flags 15, so the fifth
			// flag bit is clear and marks the back-reference.
			int flags = (1 << count) - 1;
			out.write(flags);
			for (int k = 0; k < count; k++) {
				out.write(data[i++]);
			}
			if (backReference) {
				// the four pixels at output index 48, held in the window from position 4078
				int position = (4078 + 48) & 0xfff;
				out.write(position & 0xff);
				out.write(((position >> 4) & 0xf0) | (4 - 3));
			}
		}
		return out.toByteArray();
	}

	@Test
	public void decodesACustomRleBitmap() throws Exception {
		byte[] data = bitmap();
		BufferedImage image = DecodeCustomRLE.decode(encode(data, data.length));
		assertEquals(4, image.getWidth());
		assertEquals(2, image.getHeight());
		int[] expected = { BLUE, RED, RED, BLUE };
		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 4; x++) {
				assertEquals(expected[x], image.getRGB(x, y));
			}
		}
		// A declared size of 100000 or of 0 makes decodeData return null instead of data.
		assertNull(DecodeCustomRLE.decodeData(encode(data, 100000)));
		assertNull(DecodeCustomRLE.decodeData(encode(data, 0)));
	}

	@Test
	public void slicesAnImage() {
		BufferedImage source = new BufferedImage(10, 8, BufferedImage.TYPE_INT_ARGB);
		source.setRGB(4, 3, RED);
		// The red pixel at source (4, 3) shows up at (1, 1) of the 6 x 4 slice, while an untouched
		// pixel stays fully transparent 0.
		BufferedImage slice = new ImageSlicer(source).slice(2, 3, 6, 9);
		assertEquals(6, slice.getWidth());
		assertEquals(4, slice.getHeight());
		assertEquals(RED, slice.getRGB(1, 1));
		assertEquals(0, slice.getRGB(0, 0));
	}
}
