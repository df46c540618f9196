/*
 * Checks that ConfigurationManager loads the settings file written by ReaderSettings into
 * OfflineFileReaderConfigData. It tests the DEFAULT reader entry, the entries for each caller and
 * the entries for each file. It also checks that a field an entry leaves unset comes from DEFAULT
 * and then from a built-in value, and that a second lookup returns the same object.
 */
package au.com.obbetix.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import au.com.obbetix.configuration.ConfigurationManager;

import org.junit.Test;

public class OfflineFileReaderConfigDataTest {

	@Test
	public void settingsFileGivesEachReaderConfigItsTypeAndDefaults() throws Exception {
		ReaderSettings.write();
		OfflineFileReaderConfigData settings = ConfigurationManager.get(OfflineFileReaderConfigData.class);

		assertTrue(settings.isEnableFileReaderManagement());
		assertEquals(FileReaderType.RAM, settings.getReaderMap().get("DEFAULT").getReaderType());
		ReaderConfig mapped = settings.getReaderMap().get(ReaderSettings.MAPPED_CALLER);
		assertEquals(FileReaderType.MEMORY_MAPPED, mapped.getReaderType());
		assertEquals(16, mapped.getPageSize());
		// unset fields fall back to DEFAULT, then to the built-in values
		assertEquals(30, mapped.getMaxNumRecentFiles());
		// The XML gives endianess as 1, which the test expects to equal the BIG_ENDIAN constant.
		assertEquals(FromOffsetBinaryFileReader.BIG_ENDIAN,
				settings.getReaderMap().get(ReaderSettings.BASIC_CALLER).getEndianess());
		assertEquals(FileReaderType.BASIC,
				settings.getCustomFilesReaderMap().get(ReaderSettings.CUSTOM_FILE.getPath()).getReaderType());
		assertSame(settings, ConfigurationManager.get(OfflineFileReaderConfigData.class));
	}
}
