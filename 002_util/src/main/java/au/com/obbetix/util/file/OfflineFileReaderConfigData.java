/*
 * Configuration bean that FileReaderFactory loads through ConfigurationManager. With management
 * off, the factory hands out uncached standard readers. With it on, the factory looks for a
 * ReaderConfig by file path in customFilesReaderMap, then by calling class in readerMap, then
 * under the DEFAULT key.
 */
package au.com.obbetix.util.file;

import au.id.loone.util.ConfigData;

import java.util.Map;

public class OfflineFileReaderConfigData extends ConfigData{
	private boolean enableFileReaderManagement;
	private Map<String,ReaderConfig> readerMap;
	private Map<String,ReaderConfig> customFilesReaderMap;
	
	public boolean isEnableFileReaderManagement() {
		return enableFileReaderManagement;
	}
	public void setEnableFileReaderManagement(boolean enableFileReaderManagement) {
		this.enableFileReaderManagement = enableFileReaderManagement;
	}
	public Map<String,ReaderConfig> getReaderMap() {
		return readerMap;
	}
	public void setReaderMap(Map<String,ReaderConfig> map) {
		this.readerMap = map;
	}
	public Map<String,ReaderConfig> getCustomFilesReaderMap() {
		return customFilesReaderMap;
	}
	public void setCustomFilesReaderMap(Map<String,ReaderConfig> customReaderConfigMap) {
		this.customFilesReaderMap = customReaderConfigMap;
	}
}
