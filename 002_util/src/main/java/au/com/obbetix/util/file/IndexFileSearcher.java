package au.com.obbetix.util.file;

/**
 * Searches an index file for the range of records matching a value.
 */
public interface IndexFileSearcher<T  extends Comparable<T> > {
    /**
     * Callers treat a null result as no matching records.
     */
    ResultRecordRange search(T compareValue);
}
