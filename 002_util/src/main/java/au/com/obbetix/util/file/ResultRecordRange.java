/*
 * Inclusive range of record numbers produced by an index search. SingleRecordLongIndexFileReader
 * reads every record from start through end.
 */
package au.com.obbetix.util.file;

public class ResultRecordRange {

    long startRecord;
    long endRecord;

    public ResultRecordRange(long startRecord, long endRecord) {
        this.startRecord = startRecord;
        this.endRecord = endRecord;
    }

    /**
     * Gives the same value as getStartRecord.
     */
    public long getRecordNumber() {
        return startRecord;
    }

    public long getStartRecord() {
        return startRecord;
    }

    public long getEndRecord() {
        return endRecord;
    }


    @Override
    public String toString() {
        return "ResultRecordRange{" +
                "startRecord=" + startRecord +
                ", endRecord=" + endRecord +
                '}';
    }
}
