/*
 * Per-reader settings. When a value was never set, each getter falls back to the same field of the
 * DEFAULT entry in readerMap, and to a built-in constant when there is no such entry. Boxed fields
 * keep unset apart from a stored zero or false.
 */
package au.com.obbetix.util.file;

import au.com.obbetix.configuration.ConfigurationManager;

public class ReaderConfig {
	private String type;
	private FileReaderType readerType;
	private Boolean cache; // null == no cache setting specified, cache by default
	private Long pageSize;
	private Integer maxNumRecentFiles;
	private Integer maxNumPopularFiles;
	private Short endianess;
	
	public String getType() {
		if(this.type == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null)
				return conf.getType();
			else
				return FileReaderType.BASIC.name();
		}
		return type;
	}
	/**
	 * MAP or RAM in any case pick those kinds, and any other string picks BASIC. A null type
	 * throws NullPointerException.
	 */
	public void setType(String type) {
		this.type = type;
		if((type.equalsIgnoreCase("MAP")))
			readerType = FileReaderType.MEMORY_MAPPED;
		else if(type.equalsIgnoreCase("RAM"))
			readerType = FileReaderType.RAM;
		else
			readerType = FileReaderType.BASIC;
	}
	/**Should the FileReader be cached
	 * @return
	 */
	public boolean isCache() {
		// Without a DEFAULT entry an unset flag means caching is on, which is why the factory's
		// BASIC fallback sets it to false explicitly.
		if(this.cache == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null)
				return conf.isCache();
			else
				return true;
		}
		return cache;
	}
	/**Should the FileReader be cached
	 * @param cache
	 */
	public void setCache(boolean cache) {
		this.cache = cache;
	}
	public FileReaderType getReaderType() 
	{
		if(this.readerType == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null)
				return conf.getReaderType();
			else
				return FileReaderType.BASIC;
		}
			
		return readerType;
	}
	/**Page Size.
	 * @return
	 */
	public long getPageSize() {
		if(this.pageSize == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null)
				return conf.getPageSize();
			else
				return 5;
		}
			
		
		// A stored 0 comes back as -1. The factory's BASIC branch passes only sizes from 1 to 49
		// to StandardFileReader, so -1 there picks the plain constructor, while the memory-mapped
		// branch receives -1 as it is.
		if (pageSize == 0) // Hint to use all File
			return -1; 
		else
			return pageSize;
	}
	/**
	 * @param pageSize the page size
	 */
	public void setPageSize(long pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * @return The endianess
	 */
	public short getEndianess() {
		if(this.endianess == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null)
				return conf.getEndianess();
			else
				return FromOffsetBinaryFileReader.LITTLE_ENDIAN;
		}
		return endianess;
	}
	/**
	 * @param endian: the endianess
	 */
	public void setEndianess(short endian) {
		this.endianess = endian;
	}
	public int getMaxNumPopularFiles() {
		if(this.maxNumPopularFiles == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null){
				return conf.getMaxNumPopularFiles();
			}
			else
				return 30;
		}
		else
		{
			return maxNumPopularFiles;
		}
	}
	public void setMaxNumPopularFiles(int maxNumPopularFile) {
		this.maxNumPopularFiles = maxNumPopularFile;
	}
	
	public int getMaxNumRecentFiles() {
		if(this.maxNumRecentFiles == null)
		{
			ReaderConfig conf = getDefaultConfig();
			if(conf != null)
				return conf.getMaxNumRecentFiles();
			else
				return 30;
		}
		else
			return maxNumRecentFiles;
	}
	public void setMaxNumRecentFiles(int maxNumRecentFile){
		this.maxNumRecentFiles = maxNumRecentFile;
	}
	
	private ReaderConfig getDefaultConfig()
	{
		OfflineFileReaderConfigData readerConf = ConfigurationManager.get(OfflineFileReaderConfigData.class);
		if(readerConf != null && readerConf.getReaderMap() != null)
		{
			ReaderConfig defConf = readerConf.getReaderMap().get("DEFAULT");
			// Returning null when this object is itself the DEFAULT entry stops an unset DEFAULT
			// field from delegating to itself forever, so DEFAULT falls through to the constants.
			if(defConf != null && defConf != this)
				return defConf;
		}
		return null;
	}
}
