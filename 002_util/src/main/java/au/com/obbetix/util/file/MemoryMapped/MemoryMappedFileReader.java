/*
 * Opens a file through a FileInputStream channel and wraps it in one MemoryMappedBinaryFile with a
 * chosen page size. It hands out MemoryMappedBuffer readers at given offsets, and all of them
 * share that mapped file. Endian, sign and encoding may be set before the mapped file exists, so
 * they are stored here and applied to it again in initialiseFileReader.
 */
package au.com.obbetix.util.file.MemoryMapped;

import au.com.obbetix.exception.UnexpectedException;
import au.com.obbetix.util.file.FileReader;
import au.com.obbetix.util.file.FromOffsetBinaryFileReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class MemoryMappedFileReader extends FileReader {

	protected FileInputStream fileInputStream;
	protected FileChannel fileChannel;
	protected MemoryMappedBinaryFile memoryMappedFile;

	//Cos set endian and sign can be called before memoryMappedData exist I have to save these and set them later
	private Boolean signed;
	private short endian;
	private String encoding;

	public MemoryMappedFileReader(final String filePath){
		super(filePath);	
	}

	public MemoryMappedFileReader(final String filePath, long reservedMemory){
		try {
			this.file=new File(filePath);
			initialiseFileReader(reservedMemory);
		}catch(Exception e){
			throw new UnexpectedException(e);
		}
	}

	@Override
	protected void initialiseFileReader(){
		initialiseFileReader(0);
	}

	protected void initialiseFileReader(long reservedMemory){
		try{
			// A reservedMemory of 0 selects the default page size and -1 selects
			// Integer.MAX_VALUE; any other value is used as the page size as given.
			if(reservedMemory==0){
				reservedMemory=MemoryMappedBinaryFile.DEFAULT_PAGE_SIZE;
			}else if(reservedMemory==-1){
				reservedMemory=Integer.MAX_VALUE;
			}
			fileInputStream=new FileInputStream(file);
			fileChannel=fileInputStream.getChannel();
			memoryMappedFile=new MemoryMappedBinaryFile(fileChannel, reservedMemory);
			// An endian of 0 means never set, so only a positive value is replayed onto the new
			// mapped file; signed and encoding are replayed once set.
			if(endian>0){
				memoryMappedFile.setEndian(endian);
			}
			if (signed!=null){
				memoryMappedFile.setSigned(signed);
			}
			if (encoding!=null){
				memoryMappedFile.setEncoding(encoding);
			}
		}catch(Exception e){
			throw new UnexpectedException(e);
		}
	}

	@Override
	public FromOffsetBinaryFileReader getFromOffsetReader(long offset, int anticipatedSize) throws IOException{
		// Each call creates a new buffer that fetches its first window at once; settings changed
		// through it change the shared mapped file.
		return new MemoryMappedBuffer(offset, anticipatedSize, memoryMappedFile);
	}

	@Override
	public long length() throws IOException{
		// Needs an open reader, because closeReader sets fileChannel to null.
		return fileChannel.size();
	}

	@Override
	public void setEndian(short endian){
		this.endian=endian;
		if(memoryMappedFile!=null)
			memoryMappedFile.setEndian(endian);
	}

	@Override
	public void setSigned(final boolean isSigned){
		this.signed=isSigned;
		if(memoryMappedFile!=null)
			memoryMappedFile.setSigned(isSigned);
	}

	@Override
	public void setEncoding(final String encoding){
		this.encoding=encoding;
		if(memoryMappedFile!=null)
			memoryMappedFile.setEncoding(encoding);
	}

	@Override
	public void closeReader() throws IOException{
		if(memoryMappedFile!=null)
			memoryMappedFile.close();
		if(fileChannel!=null)
			fileChannel.close();
		if(fileInputStream!=null)
			fileInputStream.close();
		// With the fields nulled, later setters only store their values, to be applied when the
		// reader is initialised again.
		memoryMappedFile=null;
		fileChannel=null;
		fileInputStream=null;
	}

	@Override
	protected void finalize() throws Throwable{
		super.finalize();
		this.close();
	}

}
