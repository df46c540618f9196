/*
 * Base for readers of one file that hand out readers positioned at a given offset and let callers
 * hear when the file closes. Subclasses open the file and supply the offset readers, the byte
 * order, sign and encoding settings, and the actual close. close runs that close, then tells each
 * registered listener, then rethrows the close error.
 */
package au.com.obbetix.util.file;

import au.com.obbetix.exception.UnexpectedException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.apache.log4j.LogManager;

/**
 * This class is a base for Random Access File readers.
 */
public abstract class FileReader implements Closeable{
    protected File file;
    protected volatile Vector<OnFileReaderCloseListener> closeListeners;
    
    public FileReader(String filePath){
        try {
            this.file = new File(filePath);
            // The hook runs inside this constructor, before any subclass field initialisers, and
            // any failure comes out as UnexpectedException.
            this.initialiseFileReader();
        } catch(Exception e){
            throw new UnexpectedException(e);
        }
    }
    
    protected FileReader(){
    	
    }
    
    protected abstract void initialiseFileReader();
    
    public abstract FromOffsetBinaryFileReader getFromOffsetReader(long offset, int recordLength) throws IOException;
    public abstract long length() throws IOException;
    
    public abstract void setEndian(short endian);
    public abstract void setSigned(boolean signed);
    public abstract void setEncoding(String encoding);
    
    @Override
    public void close() throws IOException{
    	Exception error = null;
    	try{
    		closeReader();
    	} catch(Exception e){
    		error = e;
    	}
    	if (closeListeners!=null){
	    	for(OnFileReaderCloseListener listener: closeListeners){
	    		try{
	    			// Each listener gets the close error, or null if the close worked, and is told
	    			// even when the close failed.
	    			listener.readerClosed(this, error);
	    		} catch(Exception e){
	    			//They get logged as warnings if the caller has a problem listening - but not thrown.
	    			LogManager.getLogger(FileReader.class).warn("File Reader Close Listener threw an error when notified of a close event on this file: " + this.file, e);
	    		}
	    	}
    	}
    	if (error!=null){
    		if (error instanceof IOException)
    			throw (IOException) error;
    		else
    			throw new UnexpectedException(error);
    	}
    }
    
    protected abstract void closeReader() throws IOException;
    
    public void addOnCloseListener(OnFileReaderCloseListener listener){
    	// The list is created lazily with a second check under the lock, so two threads adding the
    	// first listener at once share one Vector. The field is volatile so the new list is seen
    	// fully built.
    	if (closeListeners==null){
	    	synchronized (this) {
	    		if (closeListeners==null){
	    			closeListeners = new Vector<OnFileReaderCloseListener>(2);
	    	    }
	    	}
    	}
    	closeListeners.add(listener);
    }
    
    public File getFile(){
    	return this.file;
    }
}
