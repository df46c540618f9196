package au.com.obbetix.util.file.MemoryMapped;

import au.com.obbetix.exception.UnexpectedException;

import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Maps the file read-only in pages of at most maxMapSize bytes, because one MappedByteBuffer is
 * indexed by int. Pages are mapped on demand under pageLock.
 */
public class MemoryMappedBinaryFile extends GenericMemoryFile{
	/**
	 * 64 MiB (64*1024*1024).
	 */
	public final static long DEFAULT_PAGE_SIZE=67108864;
	protected FileChannel fileChannel;
	protected MappedByteBuffer[] buffs;
	protected int numPages;
	protected long maxMapSize;
	protected ReadWriteLock pageLock=new ReentrantReadWriteLock();
	protected boolean isPagingRequired=true;

	public MemoryMappedBinaryFile(FileChannel fileChannel){
		this(fileChannel, DEFAULT_PAGE_SIZE);
	}

	public MemoryMappedBinaryFile(FileChannel fileChannel, long pageSize){
		this.fileChannel=fileChannel;
		this.maxMapSize=pageSize;
		try {	
			// If the size query fails, numPages stays 0 and paging is treated as required.
			isPagingRequired=fileChannel.size()>pageSize;
			if(isPagingRequired){
				// For example, a 150 MiB file with 64 MiB pages gives 3 pages.
				numPages=(int) Math.ceil(fileChannel.size()/((double)pageSize));
			}else{
				numPages=1;
			}	
		} catch (IOException e) {
			isPagingRequired=true;

		}
	}

	public void close(){
		if(buffs!=null){
			for (MappedByteBuffer buffer : buffs) {
				if(buffer!=null){
					buffer.clear();
				}
			}
		}
		if(fileChannel!=null && fileChannel.isOpen()){
			try {
				fileChannel.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void initFile(){
		Lock writeLock=pageLock.writeLock();
		try{
			writeLock.lock();
			if(buffs==null)
				createPages(0,0);
		}finally{
			writeLock.unlock();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			close();
		}catch(Throwable t){}
	}


	@Override
	public byte[] createFileReadBuffer(long offset, int length){
		byte[] byteBuffer=null;
		Lock readLock=pageLock.readLock();
		try{
			readLock.lock();
			MappedByteBuffer buff;
			//Make sure a valid read length
			if (length<=0)
				return null;
			//Check if all the data fits in 1 page or else calc
			//first page pos and pos within page
			int page=0;
			int index=(int) offset;
			if(numPages==1){
				buff=getPage(page);
				if(buff==null){
					// A ReentrantReadWriteLock read lock cannot be upgraded, so it is released and
					// the write lock is taken. The page is then looked up again in case another
					// thread mapped it in between. The finally block releases whichever lock is
					// held at that point.
					readLock.unlock();
					readLock=pageLock.writeLock();
					readLock.lock();
					buff=getPage(page);
					if(buff==null){
						buff=createPages(page, page)[0];
					}
				}
				// Copying stops at the mapping limit, so the result can be shorter than length.
				int doLength=Math.min((buff.limit()-index), length);
				byteBuffer=new byte[doLength];
				int tmpPointer=0;
				for(int i=index;i<index+doLength;i++){
					byteBuffer[tmpPointer]=buff.get(i);
					tmpPointer++;
				}
			}else{//paging required
				page=(int) (offset/maxMapSize);
				index=(int) (offset % maxMapSize);
				if(page==numPages-1){//last page
					buff=getPage(page);
					if(buff==null){
						readLock.unlock();
						readLock=pageLock.writeLock();	
						readLock.lock();
						buff=getPage(page);
						if(buff==null){
							buff=createPages(page, page)[0];
						}
					}	
					// On the last page, everything from index to the end of the page is returned,
					// whatever length was asked for.
					byteBuffer=new byte[buff.capacity()-index];
					int tmpPointer=0;
					for(int i=index;i<buff.capacity();i++){
						byteBuffer[tmpPointer]=buff.get(i);
						tmpPointer++;
					}
				}else{//not in the last page so can't use limit
					//first page and, maybe more - any subsequent page
					//how far into subsequent page is there
					long remainderAfterFirstPage=(index+length) - maxMapSize;
					int numExtraPages=remainderAfterFirstPage<=0 ? 0 : (int) (Math.floor(remainderAfterFirstPage/maxMapSize)+1);
					MappedByteBuffer [] buffers=getPages(page,page+numExtraPages);
					if(buffers==null){
						readLock.unlock();
						readLock=pageLock.writeLock();	
						readLock.lock();
						buffers=getPages(page,page+numExtraPages);
						if(buffers==null){
							buffers=createPages(page, page+numExtraPages);
						}
					}
					byteBuffer=new byte[length];
					buff=buffers[0];
					int tmpPointer=0;
					//Get data for first page
					int firstLength=numExtraPages==0 ? length: buff.capacity()-index;
					for(int i=index; i<index+firstLength;i++){
						byteBuffer[tmpPointer]=buff.get(i);
						tmpPointer++;
					}
					int tmpOffset=firstLength;
					//Get data for any other pages
					for (int i = 1; i < buffers.length; i++) {
						buff=buffers[i];
						int tmpLength=Math.min(buff.capacity(), byteBuffer.length-tmpOffset);
						for(int p=0;p<tmpLength;p++){
							byteBuffer[tmpPointer]=buff.get(p);
							tmpPointer++;
						}
						tmpOffset+=tmpLength;
					}
				}
			}
			//soft out of memory so try again this time get a new one and don't put into buffer array
		} catch (java.lang.OutOfMemoryError e) {
			// Falls back to a one-off mapping of just the requested range, which is not stored in
			// the page array.
			try{
				MappedByteBuffer buff=fileChannel.map(FileChannel.MapMode.READ_ONLY, offset, length);
				byteBuffer=new byte[length];
				buff.get(byteBuffer, 0, length);
			} catch (Exception e2) {
				throw new UnexpectedException(e2);
			}	 

			//Can't recover from these
		}catch(Error e){
			throw new UnexpectedException(e);
		}finally{
			readLock.unlock();
		}
		return byteBuffer;
	}

	@Override
	public long length() throws IOException {
		return fileChannel.size();
	}

	MappedByteBuffer[] createPages(int firstPageNumber, int lastPageNumber){
		try {

			// One slot for every full maxMapSize block plus one, so the last partial page has a
			// slot.
			MappedByteBuffer[] tmpBuffs=new MappedByteBuffer[(int) ((fileChannel.size()/maxMapSize)+1)];
			//Get array of just the required pages
			MappedByteBuffer [] result=new MappedByteBuffer[lastPageNumber-firstPageNumber+1];
			//j used to track result position
			int j=0;
			for (int i=0;i<tmpBuffs.length;i++) {
				if(i>=firstPageNumber && i<=lastPageNumber){
					if(tmpBuffs[i]==null){
						//Get the offset
						long offset=i*maxMapSize;
						//when you get to the end of the bytebuffer this sets the length to be the remaining size of the file (so less than max size 
						long remainingSize=fileChannel.size()-offset;
						long segmentSize=Math.min(remainingSize, maxMapSize);
						tmpBuffs[i] = fileChannel.map(FileChannel.MapMode.READ_ONLY, offset, segmentSize);
					}
					result[j]=tmpBuffs[i];
					j++;
				}
			}
			//This point will be reached only if all were created OK
			buffs=tmpBuffs;
			return result;
		} catch (IOException e) {
			// An OutOfMemoryError from map() arrives as the cause of an IOException. It is
			// rethrown so the fallback in createFileReadBuffer runs.
			if(e.getCause()!=null && e.getCause().getClass().equals(OutOfMemoryError.class))
				throw (OutOfMemoryError)e.getCause();
			throw new UnexpectedException(e);
		}catch (Exception e) {
			//Can't recover from these
			throw new UnexpectedException(e);
		}
	}

	MappedByteBuffer getPage(int pageNumber){
		MappedByteBuffer [] pages=getPages(pageNumber, pageNumber);
		return pages==null ? null : pages[0];
	}

	/**
	 * Returns null unless every page in the range is already mapped; callers then take the write
	 * lock and map the pages.
	 */
	MappedByteBuffer [] getPages(int firstPageNumber, int lastPageNumber){
		try{
			if (buffs==null)
				return null;
			MappedByteBuffer [] result=new MappedByteBuffer[lastPageNumber-firstPageNumber+1];
			boolean allPagesIn=true;
			for (int i = firstPageNumber; i <= lastPageNumber; i++) {
				if(buffs[i]==null){
					allPagesIn=false;
					break;
				}
			}
			//j used to track result position
			int j=0;
			if(allPagesIn){
				for (int i = firstPageNumber; i <= lastPageNumber; i++) {
					result[j]=buffs[i];
					j++;
				}
				return result;
			}else{
				return null;
			}
		}catch(Exception e){
			throw new UnexpectedException(e);
		}
	}
}
