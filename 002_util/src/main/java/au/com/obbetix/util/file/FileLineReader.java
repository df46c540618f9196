/*
 * Reads one text line at a time from a binary reader's current position, one byte per character. A
 * line ends at LF, at CR, or at CR followed by LF, and the pointer is left just after the line
 * end.
 */
package au.com.obbetix.util.file;

import au.com.obbetix.exception.UnexpectedException;

import java.io.IOException;

public class FileLineReader{
	
	private FromOffsetBinaryFileReader fromOffsetBinaryFileReader;
	
	public FileLineReader(FromOffsetBinaryFileReader fromOffsetBinaryFileReader){
		this.fromOffsetBinaryFileReader = fromOffsetBinaryFileReader;
	}
	
	public String readLine(){
		StringBuffer input = new StringBuffer();
		int current = -1;
		boolean eol = false;
		try {	
			fromOffsetBinaryFileReader.getPointer();
			while(!eol && fromOffsetBinaryFileReader.getPointer()<fromOffsetBinaryFileReader.length()){
				byte[] data = fromOffsetBinaryFileReader.read(1);
					if (data != null){	
					// Each byte maps to the char with the same 0 to 255 value.
					current = data[0] & 0xFF;
					switch (current){	
						case 10: eol=true;
								break;
						case 13:  eol=true;
								long cur = fromOffsetBinaryFileReader.getPointer();
								// After a CR that is not followed by LF, seeking back puts the
								// peeked byte back so it starts the next line.
								if(cur < fromOffsetBinaryFileReader.length() && fromOffsetBinaryFileReader.read(1)[0] != 10)
									fromOffsetBinaryFileReader.seek(cur);
								break;
						default : input.append((char)current);					 
					}
				}
				else
					eol=true;
			}
		} catch (IOException exception) {
			throw new UnexpectedException(exception);
		}
		// At end of data nothing is read, current stays -1 and null is returned. A read error
		// is thrown as UnexpectedException.
		if(current==-1 && input.length() == 0)
			return null;
		else{
			return input.toString();
		}
	}
}
