/*
 * Contract for reading typed values from a movable position, where the endian, signed and encoding
 * settings govern the reads that follow. SingleRecordLongIndexFileReader takes one per record from
 * getFromOffsetReader and decodes it.
 */
package au.com.obbetix.util.file;

import java.io.IOException;

public interface FromOffsetBinaryFileReader {
    /**
     * These are the codes setEndian takes. ReaderConfig defaults to LITTLE_ENDIAN, and the factory
     * calls setEndian only for values above zero.
     */
    final static short BIG_ENDIAN = 1;
    final static short LITTLE_ENDIAN = 2;

    void setEndian(short newEndian) throws IllegalArgumentException;

    void setSigned(boolean signed);

    void setEncoding(String encoding);

    long getPointer() throws IOException;

    void seek(long newPos) throws IOException;

    String readFixedTrimmedString(int numChar) throws IOException;

    String readFixedString(int length) throws IOException;

    int readWord() throws IOException;

    long readDWord() throws IOException;

    float readFloat() throws IOException;

    double readDouble() throws IOException;

    long readLong() throws IOException;

    short readByte() throws IOException;

    void read(byte[] data) throws IOException;

    byte[] read(int size) throws IOException;

    long length() throws IOException;
}
