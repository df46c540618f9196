/*
 * Binary-searches fixed-length records, laid out end to end from fromOffset, for every record
 * whose value equals a key, so records must be sorted ascending by that value. Each probe asks the
 * FileReader for a reader at the record's offset and lets the ValueReader decode it. search finds
 * any one match by halving the range, then walks outward one record at a time to the first and
 * last equal records.
 */
package au.com.obbetix.util.file;

import java.io.IOException;

/**
 * This class allows searching a binary file for values which are contained within records.
 * @param <T> The type of the values being compared.
 */
public class BaseIndexFileSearcher<T extends Comparable<T>> implements IndexFileSearcher<T> {
    protected FileReader reader;
    protected ValueReader<T> valueReader;
    protected int recordLength;
    protected long fromOffset = 0;
    protected long recordCount;
    
    public BaseIndexFileSearcher(FileReader reader, ValueReader<T> valueReader, int recordLength, 
    		long fromOffset, long recordCount){
        this.reader=reader;
        this.valueReader=valueReader;
        this.recordLength=recordLength;
        this.fromOffset=fromOffset;
        this.recordCount=recordCount;
    }
    
    protected T seekAndReadValue(long offset) throws IOException{
        FromOffsetBinaryFileReader offsetReader = reader.getFromOffsetReader(offset, recordLength);
        return valueReader.readValue(offsetReader);
    }
    
    /* (non-Javadoc)
	 * @see au.com.obbetix.util.file.IndexFileSearcher#search(T)
	 */
    @Override
    public ResultRecordRange search(T value){
    	return search(value, 0, recordCount-1);
    }
    
    /**
     * Returns null both when nothing matches and when any read fails, the failure only being
     * printed. The outward walk is bounded by the whole record set, not by the range given.
     */
    public ResultRecordRange search(T value, long firstRecordToSearch, long lastRecordToSearch){
    	try{
    		long foundRecordNumber = innerSearch(value, firstRecordToSearch, lastRecordToSearch);
    		if (foundRecordNumber < 0){
    			return null;
    		}
    		else{
    			long firstRecordNumber = getMatchingRecordExtent(foundRecordNumber, value, Direction.Backwards);
    			long lastRecordNumber = getMatchingRecordExtent(foundRecordNumber, value, Direction.Forwards);
    			return new ResultRecordRange(firstRecordNumber, lastRecordNumber);
    		}
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    private long getMatchingRecordExtent(long matchingRecordNumber, T value, Direction direction) throws IOException{
    	boolean matchingRecord = true;
    	long recordNumber = matchingRecordNumber;
    	// Stops at the set's first or last record. Example: a match at 5 with records 3 to 7 equal
    	// goes backwards through 4, 3 and 2; 2 differs, so the step after the loop moves back to
    	// 3.
    	while(matchingRecord && (direction==Direction.Backwards ? recordNumber > 0 : recordNumber < this.recordCount-1)){
    		recordNumber += direction==Direction.Backwards ? -1 : 1; 
    		long offset = getOffset(recordNumber);
    		matchingRecord = seekAndCompare(offset, value) == 0;
    	}
    	if (!matchingRecord){
    		recordNumber-= direction==Direction.Backwards ? -1 : 1;
    	}
    	return recordNumber;
    }
    
    private long innerSearch(T value, long startRecord, long endRecord) throws IOException{
    	long recordNumber = getMiddle(startRecord, endRecord);
		long offset = getOffset(recordNumber);
		int comparisonResult = seekAndCompare(offset, value);
		if (comparisonResult == 0){
			return recordNumber;
		}
		else if (startRecord == endRecord){
			return -1;
		}
		else{
			// A negative result means the key sorts before the middle record, so the lower half,
			// middle included, is searched next.
			if (comparisonResult < 0){
				if (recordNumber == endRecord)
					return innerSearch(value, startRecord, startRecord);
				else
					return innerSearch(value, startRecord, recordNumber);
			}
			else{
				// In a two-record range the middle is the first record, and searching from it
				// again would not shrink the range, so only the last is tried. Example: 6 to 7 has
				// middle 6, and a key above record 6 goes on to 7 alone.
				if (recordNumber == startRecord)
					return innerSearch(value, endRecord, endRecord);
				else
					return innerSearch(value, recordNumber, endRecord);
			}
		}
    }
    
    private int seekAndCompare(long offset, T value) throws IOException{
    	T recordValue = seekAndReadValue(offset);
		return value.compareTo(recordValue);
    }
    
    private long getOffset(long recordNumber){
    	// Example: fromOffset 16 and recordLength 8 put record 3 at byte 40.
    	return this.fromOffset + (recordNumber * recordLength);
    }
    
    private long getMiddle(long startRecord, long endRecord){ 
       // Adding half the span to the start keeps the sum of two large record numbers from
       // overflowing.
       return startRecord + (endRecord-startRecord)/2;
    }
    
    private enum Direction{
    	Backwards,Forwards
    }
}
