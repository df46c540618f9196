package au.com.obbetix.util.file;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.exception.UnexpectedException;
import au.com.obbetix.util.HitCountNotifier;
import au.com.obbetix.util.TieredCache;
import au.com.obbetix.util.file.MemoryMapped.MemoryMappedFileReader;
import au.com.obbetix.util.file.ram.RamFileReader;
import au.com.obbetix.util.file.standard.StandardFileReader;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Process-wide singleton. When reader management is enabled, it caches readers per calling class
 * and then per file path. It registers itself as the close listener of each cached reader, so
 * closing that reader drops it from the cache.
 */
public class FileReaderFactory implements OnFileReaderCloseListener{
	private static Logger log = LogManager.getLogger(FileReaderFactory.class);
	
	private static final FileReaderFactory instance = new FileReaderFactory();
	private FileReaderFactory(){}
	
	/**
	 * Evicts a closed reader. The reader's path, the key it was cached under, is looked up in
	 * every calling class's cache under the read lock. The entry is then removed under the write lock. The read lock is
	 * released first, because a ReentrantReadWriteLock cannot upgrade a held read lock to the
	 * write lock.
	 */
	@Override
	public void readerClosed(FileReader reader,Exception closeError) {
		String className=null;
		String filePath = reader.getFile().getPath();
		Lock lock = this.lock.readLock();
		try{
			lock.lock();
			
			Collection<Entry<String,TieredCache<String, FileReader>>> sets = readerCache.entrySet();
			for(Entry<String,TieredCache<String, FileReader>> set : sets)
			{
				if(set.getValue().get(filePath) == reader)
				{
					className = set.getKey();
					// Only the class holding the closed reader is evicted; the same path cached
					// under another class stays.
					break;
				}
			}
		}
		finally{
			lock.unlock();
		}
		
		if (className != null)
		{
			lock = this.lock.writeLock();
			try{
				lock.lock();
				TieredCache<String, FileReader> set = readerCache.get(className);
				set.remove(filePath);
			}finally{
				lock.unlock();
			}
		}
	}

	/**
	 * Maps a calling class name to its cache of readers keyed by path. It is a plain HashMap, and
	 * new entries are added only while the write lock is held.
	 */
	private Map<String,TieredCache<String,FileReader>> readerCache = new HashMap<String,TieredCache<String,FileReader>>();
	
	/**
	 * Fair mode grants the lock roughly in arrival order. A thread waiting to create a reader is
	 * therefore not starved by a stream of read-side lookups.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock(true);
	
	/**Gets a FileReader for path. This method caches the file reader for similar calls making them more efficient
	 *
	 * @param path the file path
	 * @param callingClass the calling class
	 * @return a File Reader implementation
	 */
	public static FileReader getFileReader(String path,String callingClass){
		// Defaults to UTF-8 encoding and no hit-count notifier.
		return getFileReader(path, callingClass, "UTF-8",null);
	}
	
	/** Hint: use this for very frequent accessed files. This method caches the file reader for similar calls making them more efficient
	 *
	 * @param path the file path
	 * @param callingClass the calling class
	 * @return a File Reader implementation
	 */
	public static FileReader getFileReader(String path,String callingClass, HitCountNotifier hitcountNotifier){
		return getFileReader(path, callingClass,"UTF-8",hitcountNotifier);
	}
	
	/**Gets a FileReader for path. This method caches the file reader for similar calls making them more efficient
	 *
	 * @param path the file path
	 * @param callingClass the calling class
	 * @param encoding
	 * @return a File Reader implementation
	 */
	public static FileReader getFileReader(String path,String callingClass, String encoding){
		return getFileReader(path, callingClass, encoding,null);
	}
	
	/**Gets a FileReader for path. This method caches the file reader for similar calls making them more efficient
	 * Hint: use this for very frequent accessed files.
	 *
	 * @param path the file path
	 * @param callingClass the calling class
	 * @param encoding
	 * @return FileReader implementation
	 */
	public static FileReader getFileReader(String path,String callingClass, String encoding,HitCountNotifier hitcountNotifier){
		// Every overload ends here.
		if(log.isDebugEnabled()) log.debug(String.format("Getting file reader for class '%s', path '%s'",callingClass,path));
		
		FileReader reader;
		OfflineFileReaderConfigData readerConf = ConfigurationManager.get(OfflineFileReaderConfigData.class);
		
		// If the path does not exist, the whole path is retried in lowercase. From then on the
		// lowercased string is the key for the cache and for the per-file config.
		File file = new File(path);
		if(!file.exists()){// Couldn't find the file, check for lowercase
			path = path.toLowerCase();
			file = new File(path);
		}
		
		// If neither form of the path exists and is readable, this throws UnexpectedException
		// instead of returning null.
		if (file.exists() && file.canRead()){
			if(readerConf.isEnableFileReaderManagement())
			{
				
				// This is the fast path and takes only the read lock, which getFileReaderFromCache
				// acquires and releases itself.
				reader = getFileReaderFromCache(callingClass, path);
				
				if(reader != null){
					if(log.isDebugEnabled()) log.debug(String.format("Found file reader of type '%s' in the file reader cache",reader.getClass().getSimpleName()));
				}
				
				if (reader == null){ // Create a new reader and store it in the cache
					// The write lock is reentrant and lets its holder also take the read lock. The
					// nested lookup below therefore does not block on itself.
					Lock lock = instance.lock.writeLock();
					try{
						lock.lock();
						
						//ensure it wasnt already created by another thread
						reader = getFileReaderFromCache(callingClass, path);
						
						if(reader == null){ // If another thread hasn't created it then set it
						
							// Config is resolved in this order: the per-file map keyed by path,
							// then the calling class in readerMap, then readerMap's "DEFAULT"
							// entry, then a built-in BASIC config.
							ReaderConfig fileConfig;
							// File Specific Config
							if(readerConf.getCustomFilesReaderMap() == null){
								if(log.isDebugEnabled()) log.debug("No custom file readers config map in the config file");
								fileConfig = null;
							}
							else{
								fileConfig = readerConf.getCustomFilesReaderMap().get(path);
							}
							
							if(fileConfig == null){	
								
									if(log.isDebugEnabled()) log.debug("No explicit custom file reader config map for this path");

									// Class Config
									if(readerConf.getReaderMap() != null){
										fileConfig = readerConf.getReaderMap().get(callingClass);
									}
									
									if(fileConfig == null)// Check for the default config
									{
										if(readerConf.getReaderMap() != null){
											fileConfig = readerConf.getReaderMap().get("DEFAULT");
										}
									
										if(fileConfig == null)// assume BASIC config
										{
											// The built-in fallback turns caching off, so every
											// call without any config gets a new, untracked
											// reader.
											fileConfig = new ReaderConfig();
											fileConfig.setCache(false);// Default is BASIC
											fileConfig.setType("BASIC");
											
											if(log.isDebugEnabled()) log.debug(String.format("Falling back to BASIC config for reader class name '%s'",callingClass));
										}
										else
										{
											if(log.isDebugEnabled()) log.debug(String.format("Using the default config map for the reader class name '%s'",callingClass));
										}
									}else{
										if(log.isDebugEnabled()) log.debug(String.format("Found a file reader config map by the reader class name '%s'",callingClass));
									}
							
						}

					// If the chosen config has no type set, getReaderType falls back to DEFAULT's
					// type and then to BASIC.
					switch (fileConfig.getReaderType()) {
					case MEMORY_MAPPED:
						if(log.isDebugEnabled()) log.debug(String.format("Creating a new memory mapped reader for path '%s'",path));
						
						reader = new MemoryMappedFileReader(path,fileConfig.getPageSize());
						reader.setEncoding(encoding);
																
						// Endianness is applied only when it is above zero. An unset value
						// resolves to LITTLE_ENDIAN (2).
						if (fileConfig.getEndianess() > 0)
							reader.setEndian(fileConfig.getEndianess());
						
						if(log.isDebugEnabled()) log.debug(String.format("Created a new memory mapped reader for path '%s'",path));
						break;
					
					case RAM:
						if(log.isDebugEnabled()) log.debug(String.format("Creating a new in-RAM reader for path '%s'",path));
						
						reader = new RamFileReader(path);
						reader.setEncoding(encoding);
						
						if (fileConfig.getEndianess() > 0)
							reader.setEndian(fileConfig.getEndianess());
						
						if(log.isDebugEnabled()) log.debug(String.format("Created a new in-RAM reader for path '%s'",path));
						break;
						
					case BASIC:
					default:
						if(log.isDebugEnabled()) log.debug(String.format("Creating a new standard file reader for path '%s'",path));
						// A page size is passed only when it is in 1..49, and it is narrowed to
						// int. Every other value, including the -1 returned for a configured 0,
						// uses the default constructor. For example, the built-in 5 gives
						// StandardFileReader(path, 5), while 100 gives StandardFileReader(path).
						if ((fileConfig.getPageSize() > 0) && (fileConfig.getPageSize() < 50)){
							reader = new StandardFileReader(path,
									(int) fileConfig.getPageSize());

							if (fileConfig.getEndianess() > 0)
								reader.setEndian(fileConfig.getEndianess());
						}
						else{
							reader = new StandardFileReader(path);
							if (fileConfig.getEndianess() > 0)
								reader.setEndian(fileConfig.getEndianess());
						}
						reader.setEncoding(encoding);
						if(log.isDebugEnabled()) log.debug(String.format("Created a new standard file reader for path '%s'",path));
						break;
					}
					
					// store it in the cache if caching is set; the factory listens for the
					// reader being closed so that it can be removed from the cache.
					if (fileConfig.isCache()){
						// When caching is off, the factory keeps no reference to the returned
						// reader.
						putReaderInCache(callingClass, path, reader, fileConfig, hitcountNotifier);
					}
					
				}//end if
				}finally{
					lock.unlock();
				}
			}//end if
			}else{ // file reader management is turned off
				if(log.isDebugEnabled()) log.debug("New standard reader returned because File Reader Management is not enabled.");
				
				// With management off, each call returns a new StandardFileReader. All
				// ReaderConfig settings are ignored and only the encoding is applied.
				reader = new StandardFileReader(path);
				reader.setEncoding(encoding);
				
			}// end if-else
			
			return reader;
		}
		else{
			String errorMessage = "File, '" + path + "' not found.";
			log.error(errorMessage);
			throw new UnexpectedException(errorMessage);
		}
		
	}
	
	/**
	 * Builds a new map under the read lock. Calling classes added later do not appear in it.
	 */
	public static Map<String,List<TieredCache.ItemWrapper<String,FileReader>>> getFileReadersMap(){
		Map<String,List<TieredCache.ItemWrapper<String,FileReader>>> map = new HashMap<String,List<TieredCache.ItemWrapper<String,FileReader>>>();
		Lock lock = instance.lock.readLock();
		try{
			lock.lock();
			for(Entry<String,TieredCache<String, FileReader>> entry : instance.readerCache.entrySet())
				map.put(entry.getKey(), entry.getValue().getEntrySet());
			return map;
		}finally{
			lock.unlock();
		}
	}

	/**This will close the reader and remove it from the cache.
	 * @param callingClass
	 * @param filePath
	 * @throws IOException
	 */
	public static void closeFileReader(String callingClass,String filePath) throws IOException{
		// Looks the reader up under the read lock, and closes it once that is released. Eviction
		// happens through readerClosed once the reader notifies its close listener.
		FileReader fr = getFileReaderFromCache(callingClass, filePath);
		if(fr!=null){
			fr.close();
		}
	}

	/**This will close the reader wherever it is cached, and the reader will be removed from the cache.
	 * @param filePath
	 * @throws IOException
	 */
	public static void closeFileReader(String filePath) throws IOException{
		FileReader fr = null;
		Lock lock = instance.lock.readLock();
		try{
			lock.lock();
			
            Collection<Entry<String,TieredCache<String, FileReader>>> sets = instance.readerCache.entrySet();
			for(Entry<String,TieredCache<String, FileReader>> set : sets){
				fr = set.getValue().get(filePath, true);
				if(fr!=null){
					break;
				}
			}
		}finally{
			lock.unlock();
		}
		// Closed after the read lock is released, because readerClosed takes the write lock.
		if(fr!=null){
			fr.close();
		}
	}

    /**
     * Adds the hit count notifier for the specified callers/file reader.
     * @param callingClass
     * @param filePath
     * @param hitNotifier
     */
	public static void addHitCountNotifierToFileReader(String callingClass,String filePath,  HitCountNotifier hitNotifier){
		// A null notifier is ignored, and so is a calling class that has no cache.
		if(hitNotifier==null) return;
		TieredCache<String,FileReader> readers = instance.readerCache.get(callingClass);
		if(readers != null){
			readers.addHitCountNotifier(filePath, hitNotifier);
		}		
	}

	/**
	 * This will add a file listener to all the readers with the given filepath.
	 * This makes things a bit slower so use {@link #addHitCountNotifierToFileReader(String, String, HitCountNotifier)}
	 * wherever possible
	 * @param filePath
	 * @param hitNotifier
	 */
	public static void addHitCountNotifierToFileReader(String filePath, HitCountNotifier hitNotifier){
		if(hitNotifier==null) return;
		File file = new File(filePath);
		// Lowercases the path the same way getFileReader does, so the key matches the one the
		// reader was cached under.
		if (!file.exists())
			filePath  = filePath.toLowerCase();
        Lock lock = instance.lock.readLock();
        try{
            lock.lock();
            Collection<Entry<String,TieredCache<String, FileReader>>> sets = instance.readerCache.entrySet();
            for(Entry<String,TieredCache<String, FileReader>> set : sets)
            {
                set.getValue().addHitCountNotifier(filePath, hitNotifier);
            }
        }
        finally{
            lock.unlock();
        }
	}

    /**
     * This will remove the specified file listener from the specified caller / filepath combination.
     * @param callingClass
     * @param filePath
     * @param hitNotifier
     */
	public static void removeHitCountNotifierToFileReader(String callingClass,String filePath,  HitCountNotifier hitNotifier){
		if(hitNotifier==null) return;
		TieredCache<String,FileReader> readers = instance.readerCache.get(callingClass);
		if(readers != null){
			readers.removeHitCountNotifier(filePath, hitNotifier);
		}
	}

	/**
	 * This will remove all the listeners with the specified file path.
	 * This makes things a bit slower so use {@link #removeHitCountNotifierToFileReader(String, String, HitCountNotifier)}
	 * wherever possible
	 * @param filePath
	 * @param hitNotifier
	 */
	public static void removeHitCountNotifierToFileReader(String filePath, HitCountNotifier hitNotifier){
		if(hitNotifier==null) return;
		File file = new File(filePath);
		if (!file.exists())
			filePath  = filePath.toLowerCase();

		Lock lock = instance.lock.readLock();
		try{
			lock.lock();
			Collection<Entry<String,TieredCache<String, FileReader>>> sets = instance.readerCache.entrySet();
			for(Entry<String,TieredCache<String, FileReader>> set : sets)
				set.getValue().removeHitCountNotifier(filePath, hitNotifier);
		}finally{
			lock.unlock();
		}
	}

    /**
     * Tries to get a file reader from the cache. If no file reader exists return null.
     * @param callingClass
     * @param path
     * @return the cached reader, or null
     */
    private static FileReader getFileReaderFromCache(String callingClass,String path){
        // Returns null when the calling class has no cache or its cache lacks the path.
        Lock lock = instance.lock.readLock();
        try{
            lock.lock();

            // do we have a FileReader for the class?
            TieredCache<String, FileReader> set = instance.readerCache.get(callingClass);
            if (set != null){

                // do we have a reader with the same path?
                FileReader fr = set.get(path);

                if (log.isDebugEnabled()){
                    if (fr != null){
                        log.debug(String.format("Found a file reader in the cache for class '%s', file path '%s'", callingClass, path));
                    }else{
                        log.debug(String.format("Reader not found for class '%s'", callingClass));
                    }
                }
                return fr;
            }
        }
        finally{
            if(lock!=null) lock.unlock();
        }
        return null;
    }

    /**
     * Must be called with the write lock held, because it may add a class entry to the HashMap.
     */
    private static void putReaderInCache(String callingClass, String path, FileReader fileReader, ReaderConfig readerConfig, HitCountNotifier hitNotifier){
        if (readerConfig.isCache()){
            // Registering the factory as close listener is what lets readerClosed evict this
            // reader later.
            fileReader.addOnCloseListener(instance);

            TieredCache<String,FileReader> set = instance.readerCache.get(callingClass);

            if(set==null)
            {
                // A class's cache sizes come from the config of the first reader cached for that
                // class. Later configs do not resize it.
                set = new TieredCache<String,FileReader>(readerConfig.getMaxNumRecentFiles(),readerConfig.getMaxNumPopularFiles());
                instance.readerCache.put(callingClass, set);
            }
            set.put(path, fileReader,hitNotifier);

            if (log.isDebugEnabled())
                log.debug(String.format("Put a file reader into the cache for class '%s', file path '%s'",callingClass,path));
        }
    }
}
