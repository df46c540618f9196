/*
 * Looks up and reads fixed-length records whose first getTextToCompareLength characters form a
 * text key. find trims and upper-cases the search text and saves its length. It then asks an index
 * searcher for the matching record range and reads each record in it through the subclass read
 * method. readAll reads every whole record. The saved length must be set before the search because
 * the value reader uses it in partial mode.
 */
package au.com.obbetix.util.file;

import au.com.obbetix.exception.UnexpectedException;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class SingleRecordStringIndexFileReader<T>{
	protected FileReader reader;
	protected int textToSearchLength;
	protected boolean partial;

	public SingleRecordStringIndexFileReader(String filePath, String callingClass){
		this(filePath, callingClass, false);
	}

	public SingleRecordStringIndexFileReader(String filePath, String callingClass, boolean partial){
		reader=FileReaderFactory.getFileReader(filePath, callingClass);
		this.partial=partial;
	}
	
	protected abstract int getRecordLength();
	protected abstract int getTextToCompareLength();
	protected abstract T read(FromOffsetBinaryFileReader reader) throws IOException;
	
	public List<T> find(String textToSearch){
		List<T> result=new ArrayList<>();
		textToSearch=textToSearch.trim().toUpperCase();
		textToSearchLength=textToSearch.length();
		ResultRecordRange resultRecordRange=getIndexFileSearcher().search(textToSearch);
		
		if(resultRecordRange!=null){
			try {
				long i=resultRecordRange.getStartRecord();
				while (i<=resultRecordRange.getEndRecord()){
					// Record i starts at i times the record length: with 50-byte records, a range
					// of 3 to 5 reads offsets 150, 200 and 250.
					FromOffsetBinaryFileReader offsetReader = reader.getFromOffsetReader(i*getRecordLength(), getRecordLength());
					result.add(read(offsetReader));
					i++;
				}
			} catch (Exception e) {
				//Should always be EOF
				if (!(e instanceof EOFException)){
					throw new UnexpectedException(e);
				}
			}
		}
		return result;
	}
	
	public List<T> readAll(){
		List<T> result=new ArrayList<>();
		try {
			// Integer division drops a partial trailing record: 1030 bytes of 50-byte records
			// gives 20 records.
			long recordCount=reader.length()/getRecordLength();
			long i=0;
			while (i<recordCount){
				FromOffsetBinaryFileReader offsetReader = reader.getFromOffsetReader(i*getRecordLength(), getRecordLength());
				result.add(read(offsetReader));
				i++;
			}
		} catch (Exception e) {
			//Should always be EOF
			if (!(e instanceof EOFException)){
				throw new UnexpectedException(e);
			}
		}
		return result;
	}
	
	protected IndexFileSearcher<String> getIndexFileSearcher(){
		ValueReader<String> valReader= new ValueReader<String>() {
			@Override
			public String readValue(FromOffsetBinaryFileReader fromOffsetReader)
					throws IOException {
				return readValueFlexibly(fromOffsetReader);
			}
		};
		return IndexSearcherFactory.getIndexSearcher(reader, valReader, getRecordLength());
	}
	
	private String readValueFlexibly(FromOffsetBinaryFileReader fromOffsetReader) throws IOException{
		String result=fromOffsetReader.readFixedString(getTextToCompareLength()).trim();
		// In partial mode the stored key is cut to the search length, so SMITHSON compares as
		// SMITH when searching for SMITH, and prefix matches are found.
		if(partial && result.length()>textToSearchLength){
			result=result.substring(0,textToSearchLength);
		}
		return result;
	}
}
