package au.com.obbetix.util.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

/**
 * Decode the Custom RLE BMP into Buffered Image
 */
public class DecodeCustomRLE {

    /**
     * The encoded data carries no 14-byte file header; decoding writes from this offset and
     * setFileHeader fills the gap.
     */
    static final int fileHeaderSize = 14;
    static final int bitmapInfoHeaderSize = 40;
    static final int rgbQuadSize = 4;

    private DecodeCustomRLE() {

    }

    class bitmapInfoHeaderOffsets {

        static final int biSize = 0;
        static final int biWidth = 4;
        static final int biHeight = 8;
        static final int biPlanes = 12;
        static final int biBitCount = 14;
        static final int biCompression = 16;
        static final int biSizeImage = 20; // Awkward variable naming convention in BitmapInfoHeader
        static final int biXPelsPerMeter = 24;
        static final int biYPelsPerMeter = 28;
        static final int biClrUsed = 32;
        static final int biClrImportant = 36;
    }

    class rgbQuadOffsets {

        final int rgbBlue = 0; // Contains the blue intensity
        final int rgbGreen = 1; // Contains the green intensity
        final int rgbRed = 2; // Contains the red intensity
        final int rgbReserved = 3; // Not used - speced for future use, set to 0x00
    }

    /**
     * Decodes the Custom RLE data into a BufferedImage.
     * 
     * @param imageData byte array of bytes of the stored Custom RLE data
     * @return The decoded buffered Image
     * @throws IOException if the decoded size is not valid or the decoded BMP data cannot be read
     */
    public static BufferedImage decode(byte[] imageData) throws IOException {
        //First we have to extract the compressed data into a BMP
        byte[] decodedImageData = decodeData(imageData);
        if (decodedImageData == null) {
            throw new IOException("The decoded size in the data is not valid");
        }
        // Runs after decoding because the header values depend on biClrUsed and biBitCount from
        // the decoded info header.
        setFileHeader(decodedImageData);
        //Once we have the decodedImageData we can read it into a BufferedImage using an Image Reader
        ByteArrayInputStream imageInput = new ByteArrayInputStream(decodedImageData);
        ImageInputStream imageInputStream = new MemoryCacheImageInputStream(imageInput);
        ImageReader reader = ImageIO.getImageReadersByMIMEType("image/bmp").next();
        reader.setInput(imageInputStream);
        BufferedImage image = reader.read(0);
        reader.dispose();
        imageInputStream.close();
        imageInput.close();
        return image;
    }

    /**
     * Decodes the encoded data, leaving room at the start for the BMP file header
     * 
     * @param encodedData Byte array of the encoded data including header
     * @return the decoded BMP bytes, or null if the decoded size is not positive or is larger
     *         than the encoded data can expand to
     */
    static byte[] decodeData(byte[] encodedData) {
        // Ring buffer positions are masked with N - 1, so N must stay a power of two.
        final int N = 0x1000; // Size of ring buffer
        final int F = 18; // Upper limit for match_length
        final int THRESHOLD = 2; // Encode string into position and length if match_length is greater than this

        byte[] decodedImage = null;
        int byteCount = encodedData.length;
        // The first 4 bytes hold the decoded size, little-endian; data starts at offset 4, so
        // input shorter than 4 bytes throws.
        int decodedSize = readIntFromByteArray(encodedData, 0);
        // Each encoded byte can expand to at most (F / 2) decoded bytes
        long maxDecodedSize = (long) Math.max(byteCount - 4, 0) * (F / 2);
        // E.g. 100 input bytes allow at most 96 * 9 = 864 decoded bytes; zero, negative or larger
        // sizes return null, and the last bound keeps the array length from overflowing.
        if (decodedSize > 0 && decodedSize <= maxDecodedSize
                && decodedSize <= Integer.MAX_VALUE - fileHeaderSize - 1) {
            int index = N - 1;
            int flags = 0;
            // The window starts zero-filled and is written from N - F, so early back-references
            // read zeros.
            int r = N - F;
            int aPos = 4; // Track position of encodedData
            int rbPos = fileHeaderSize; // Track position of decodedImage
            byte[] tempBuf = new byte[N + F - 1];
            // Header space plus one spare byte: a decoded size of 1000 gives a 1015-byte array,
            // which setFileHeader records as the file size.
            decodedImage = new byte[decodedSize + fileHeaderSize + 1];
            while (aPos < byteCount && rbPos < decodedImage.length) {
                flags = flags >> 1;
                // Flag bits are used low bit first; the 0xff00 marker shifts down until bit 8
                // clears after eight items, which triggers reading the next flag byte.
                if ((flags & 0x100) == 0) {
                    int b = unsignedByteToInt(encodedData[aPos++]);
                    flags = b | 0xff00;
                }
                if (aPos < byteCount) {
                    if ((flags & 1) == 1) {
                        int b = encodedData[aPos++];
                        decodedImage[rbPos++] = (byte) b;
                        tempBuf[r++] = (byte) b;
                        r &= (N - 1);
                    } else {
                        int i = unsignedByteToInt(encodedData[aPos++]);
                        if (aPos < byteCount) {
                            int k = -1;
                            int j = unsignedByteToInt(encodedData[aPos++]);
                            // Position takes 12 bits, the low 8 from the first byte and the top
                            // nibble of the second; the low nibble plus THRESHOLD plus one is the
                            // length, 3 to 18. E.g. 0x34 0x52 copies 5 bytes from 0x534.
                            i |= ((j & 0xf0) << 4);
                            j = (j & 0xf) + THRESHOLD;
                            // Copying stops at the end of the output, and a truncated input leaves
                            // the rest zero.
                            while (k++ != j && rbPos < decodedImage.length) {
                                int ik = (i + k) & (N - 1);
                                int b = tempBuf[ik];
                                decodedImage[rbPos++] = (byte) b;
                                tempBuf[r++] = (byte) b;
                                r &= (N - 1);
                            }
                        }
                    }
                }
            }
        }
        return decodedImage;
    }

    /**
     * Sets the file header on the data
     * 
     * @param decodedBMPData byte array of the decoded data including room for the header
     */
    static void setFileHeader(byte[] decodedBMPData) {

        // Set the fileheader paramaters
        decodedBMPData[0] = 0x42;
        decodedBMPData[1] = 0x4d;
        writeIntToByteArray(decodedBMPData, 2, decodedBMPData.length);

        final int numberOfColoursUsed_Offset = fileHeaderSize + bitmapInfoHeaderOffsets.biClrUsed;
        final int numberOfColoursUsed = readIntFromByteArray(decodedBMPData, numberOfColoursUsed_Offset);
        // If number of coloursUsed == 0 then we have to set it manually
        if (numberOfColoursUsed == 0) {
            final int bitCount_Offset = fileHeaderSize + bitmapInfoHeaderOffsets.biBitCount;
            final short bitCount = readShortFromByteArray(decodedBMPData, bitCount_Offset);
            if (bitCount == 8) {
                // Max number of colours allowed for an 8-bit bitmap
                writeIntToByteArray(decodedBMPData, numberOfColoursUsed_Offset, 256);
            }
        }

        int numberOfRgbQuadValues = readIntFromByteArray(decodedBMPData, numberOfColoursUsed_Offset);
        // E.g. 8-bit with 256 colours gives 14 + 40 + 256 * 4 = 1078; the info header is taken as
        // 40 bytes whatever biSize says.
        final int pixelDataOffset = fileHeaderSize + bitmapInfoHeaderSize + (numberOfRgbQuadValues * rgbQuadSize);
        writeIntToByteArray(decodedBMPData, 10, pixelDataOffset);
    }

    /**
     * Reads a little-endian int from a byte array
     * 
     * @param data The byte array to read the int from
     * @param positionToRead The point from which data would be read
     * @return The int value
     */
    static int readIntFromByteArray(byte[] data, int positionToRead) {
        ByteBuffer b = ByteBuffer.wrap(data, positionToRead, 4);
        b.order(ByteOrder.LITTLE_ENDIAN); // little-endian
        return b.asIntBuffer().get();
    }

    /**
     * Reads a little-endian short from a byte array
     * 
     * @param data The byte array to read the short from
     * @param positionToRead The point from which data would be read
     * @return The short value
     */
    static short readShortFromByteArray(byte[] data, int positionToRead) {
        ByteBuffer b = ByteBuffer.wrap(data, positionToRead, 2);
        b.order(ByteOrder.LITTLE_ENDIAN); // little-endian
        return b.asShortBuffer().get();
    }

    /**
     * Writes an integer into the pre-existing byte array
     * 
     * @param data the byte array you are entering the int
     * @param positionToWrite The point in the array you are entering the int
     * @param value The value of the int you are writing
     */
    static void writeIntToByteArray(byte[] data, int positionToWrite, int value) {
        ByteBuffer b = ByteBuffer.wrap(data, positionToWrite, 4);
        b.order(ByteOrder.LITTLE_ENDIAN); // little-endian
        b.putInt(value);
    }

    /**
     * Converts a byte into a UnsignedInt
     * 
     * @param b the byte you are converting
     * @return the int converted from the byte
     */
    static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }
}
