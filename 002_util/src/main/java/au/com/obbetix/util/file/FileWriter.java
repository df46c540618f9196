/*
 * Contract for writing binary data at a movable position: seek and getPointer control where the
 * next write lands, while setEndian, setSigned and setEncoding set how the numeric and string
 * writes that follow are encoded.
 */
package au.com.obbetix.util.file;

import java.io.IOException;

public interface FileWriter {
	void setEndian(short newEndian) throws IllegalArgumentException;

	void setSigned(boolean signed);

	void setEncoding(String encoding);

	void seek(long newPos) throws IOException ;

	long getPointer() throws IOException ;

    void write(byte[] data) throws IOException;

    void write(byte[] data,int off, int len) throws IOException;

    void writeFixedString(String data, int length) throws IOException;

    void writeLengthPrefixString(String data) throws IOException ;

    void writeFixedZeroString(String data, int length) throws IOException;

    /** Result will have one Zero character
     * @param data
     * @throws IOException
     */
    void writeZeroString(String data) throws IOException;

    void writeByte(short data) throws IOException;

    void writeWord(int data) throws IOException;

    void writeDWord(long data) throws IOException;

    void writeLong(long data) throws IOException;
}
