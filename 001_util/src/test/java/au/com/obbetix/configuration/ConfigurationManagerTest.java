/*
 * Checks ConfigurationManager against real files. A data source file written into the settings
 * folder is parsed into its fields and cached, and a name with no file yields a default object
 * that is cached as well.
 */
package au.com.obbetix.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ConfigurationManagerTest {

	@Test
	public void dataSourceIsReadOnceFromItsFile() throws Exception {
		// Relies on configuration.dir being set for the test run, because File rejects a null
		// parent path; the folder is created if absent.
		File dir = new File(System.getProperty("configuration.dir"));
		dir.mkdirs();
		Files.write(new File(dir, "configTestSource.xml").toPath(), ("<DataSourceConfiguration>"
				+ "<sourceType>mysql</sourceType><source>test</source><server>127.0.0.1:3306/test</server>"
				+ "<username>root</username><password></password><maxConnectionSize>4</maxConnectionSize>"
				+ "</DataSourceConfiguration>").getBytes("UTF-8"));

		DataSourceConfiguration configuration = ConfigurationManager.getDataSourceConfiguration("configTestSource");

		assertEquals("mysql", configuration.getSourceType());
		assertEquals("127.0.0.1:3306/test", configuration.getServer());
		assertEquals("root", configuration.getUsername());
		assertEquals(Integer.valueOf(4), configuration.getMaxConnectionSize());
		// The file has no minConnectionSize element, so that field stays null.
		assertNull(configuration.getMinConnectionSize());
		assertSame(configuration, ConfigurationManager.getDataSourceConfiguration("configTestSource"));
	}

	@Test
	public void missingFileGivesDefaultObject() {
		// Both calls must return the same default instance, showing that a missing file is cached
		// too and not looked up again.
		assertNull(ConfigurationManager.getDataSourceConfiguration("noSuchSource").getSourceType());
		assertSame(ConfigurationManager.getDataSourceConfiguration("noSuchSource"),
				ConfigurationManager.getDataSourceConfiguration("noSuchSource"));
	}
}
