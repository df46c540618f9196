/*
 * Builds the reader settings XML: a management flag, a reader config for each caller name
 * (including DEFAULT), and one for each file path. It writes the file as
 * OfflineFileReaderConfigData.xml into the directory named by the configuration.dir system
 * property. Synchronization and the static flag mean that after one successful write, every later
 * call returns at once.
 */
package au.com.obbetix.util.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes the one OfflineFileReaderConfigData settings file of this test run, before
 * ConfigurationManager first reads it.
 */
public class ReaderSettings {

	public static final String MAPPED_CALLER = "mappedCaller";
	public static final String BASIC_CALLER = "basicCaller";
	/**
	 * The path is absolute so that it matches the key the test uses for the custom file.
	 */
	public static final File CUSTOM_FILE = new File("target/readers/custom.bin").getAbsoluteFile();

	private static boolean written;

	public static synchronized void write() throws IOException {
		if (written) {
			return;
		}
		// The configuration.dir property must be set, since new File(null) throws
		// NullPointerException.
		File dir = new File(System.getProperty("configuration.dir"));
		dir.mkdirs();
		// Each map value is written as an element named after ReaderConfig's full class name.
		String config = "au.com.obbetix.util.file.ReaderConfig";
		String xml = "<OfflineFileReaderConfigData>"
				+ "<enableFileReaderManagement>true</enableFileReaderManagement>"
				+ "<readerMap>"
				+ entry("DEFAULT", "<" + config + "><readerType>RAM</readerType></" + config + ">")
				+ entry(MAPPED_CALLER, "<" + config + "><readerType>MEMORY_MAPPED</readerType><pageSize>16</pageSize></" + config + ">")
				+ entry(BASIC_CALLER, "<" + config + "><readerType>BASIC</readerType><endianess>1</endianess></" + config + ">")
				+ "</readerMap>"
				+ "<customFilesReaderMap>"
				+ entry(CUSTOM_FILE.getPath(), "<" + config + "><readerType>BASIC</readerType></" + config + ">")
				+ "</customFilesReaderMap>"
				+ "</OfflineFileReaderConfigData>";
		Files.write(new File(dir, "OfflineFileReaderConfigData.xml").toPath(), xml.getBytes("UTF-8"));
		// The flag is set only after the write succeeds, so a failed write is tried again on the
		// next call.
		written = true;
	}

	private static String entry(String key, String value) {
		// Writes one map entry: the key in a string element, followed by the value element.
		return "<entry><string>" + key + "</string>" + value + "</entry>";
	}
}
