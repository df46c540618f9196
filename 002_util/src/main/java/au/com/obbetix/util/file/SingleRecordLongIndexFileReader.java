/*
 * Base for index files of fixed-length records searched on a value read with readDWord. Subclasses
 * supply the record length and decode one record, and find runs the search and decodes each
 * matching record.
 */
package au.com.obbetix.util.file;

import au.com.obbetix.exception.UnexpectedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SingleRecordLongIndexFileReader<T> {

    protected FileReader reader;

    public SingleRecordLongIndexFileReader(String filePath, String callerName) {
        // The reader comes from FileReaderFactory under the caller name, so it may be a cached
        // instance shared with other users of that path.
        reader = FileReaderFactory.getFileReader(filePath, callerName);
    }

    protected abstract int getRecordLength();
    protected abstract T read(FromOffsetBinaryFileReader offsetReader) throws IOException;

    public List<T> find(Long valueToSearch){
        List<T> result = new ArrayList<T>();
        // A null range leaves the result empty.
        ResultRecordRange resultRecordRange = getIndexFileSearcher().search(valueToSearch);

        if(resultRecordRange != null) {
            try {
                for (long i = resultRecordRange.getStartRecord(); i <= resultRecordRange.getEndRecord(); i++) {
                    // Record i starts at i times the record length from the file start, which
                    // matches the zero offset the searcher is built with.
                    final FromOffsetBinaryFileReader offsetReader = reader.getFromOffsetReader(i * getRecordLength(), getRecordLength());
                    result.add(read(offsetReader));
                }
            }
            catch (Exception e) {
                // Any failure while reading discards the records read so far and surfaces wrapped
                // in an UnexpectedException.
                throw new UnexpectedException(e);
            }
        }

        return result;
    }


    protected IndexFileSearcher<Long> getIndexFileSearcher(){
        ValueReader<Long> valReader = new ValueReader<Long>() {
            @Override
            public Long readValue(FromOffsetBinaryFileReader fromOffsetReader) throws IOException {
                return fromOffsetReader.readDWord();
            }
        };

        return IndexSearcherFactory.getIndexSearcher(reader,valReader, getRecordLength());
    }

}
