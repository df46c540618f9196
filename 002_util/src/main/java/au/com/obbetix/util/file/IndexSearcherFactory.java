/*
 * Builds BaseIndexFileSearcher instances over fixed-length records. The shorter overloads work out
 * the record count from the file length and pass it to the full overload.
 */
package au.com.obbetix.util.file;

import java.io.IOException;

public class IndexSearcherFactory {


    /**
     * Counts whole records only, so a 1030-byte file with 100-byte records gives 10, and the 30
     * trailing bytes are ignored. An IOException from length is rethrown unchecked, and a zero
     * recordLength makes the division throw ArithmeticException.
     */
    public static <T extends Comparable<T>> IndexFileSearcher<T> getIndexSearcher(FileReader fileReader, ValueReader valueReader, int recordLength) {
        try {
            /* records are assumed to start at the beginning of the file */
            int fromOffset = 0;

            long fileLength = fileReader.length();

            long recordCount = (fileLength- fromOffset) / recordLength;

            return getIndexSearcher(fileReader, valueReader, recordLength, fromOffset, recordCount);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Skips fromOffset leading bytes before counting, so a length of 1030, an offset of 30 and a
     * record length of 100 give (1030-30)/100 = 10 records.
     */
    public static <T extends Comparable<T>> IndexFileSearcher<T> getIndexSearcher(FileReader fileReader, ValueReader valueReader, int recordLength, long fromOffset) {
        try {
            long fileLength = fileReader.length();

            long recordCount = (fileLength- fromOffset) / recordLength;

            return getIndexSearcher(fileReader, valueReader, recordLength, fromOffset, recordCount);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static <T extends Comparable<T>> IndexFileSearcher<T> getIndexSearcher(FileReader fileReader, ValueReader valueReader, int recordLength, long fromOffset, long recordCount) {
        return new BaseIndexFileSearcher<T>(fileReader, valueReader, recordLength, fromOffset, recordCount);
    }


}
