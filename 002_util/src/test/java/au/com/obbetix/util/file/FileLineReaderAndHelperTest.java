/*
 * Checks that the line reader splits on LF, CR and CRLF across the standard, memory-mapped and RAM
 * readers, and that the file helper resolves a class resource to a plain path.
 */
package au.com.obbetix.util.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import au.com.obbetix.util.file.MemoryMapped.MemoryMappedFileReader;
import au.com.obbetix.util.file.ram.RamFileReader;
import au.com.obbetix.util.file.standard.StandardFileReader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileLineReaderAndHelperTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void readsLinesEndedByLfCrAndCrLf() throws Exception {
		File file = temp.newFile();
		// The text mixes LF, CR and CRLF endings, has one empty line, and ends without a line
		// break.
		Files.write(file.toPath(), "one\ntwo\rthree\r\n\nlast".getBytes(StandardCharsets.US_ASCII));
		FileLineReader lines = new FileLineReader(new StandardFileReader(file.getPath()).getFromOffsetReader(0, 0));
		assertEquals("one", lines.readLine());
		assertEquals("two", lines.readLine());
		assertEquals("three", lines.readLine());
		// The "\r\n" counts as one line end, so this empty line comes from the "\n" that follows
		// it.
		assertEquals("", lines.readLine());
		assertEquals("last", lines.readLine());
		// Past the last line, readLine returns null.
		assertNull(lines.readLine());

		// CR line ends up to the last byte, through each kind of reader
		Files.write(file.toPath(), "alpha\rbeta\r".getBytes(StandardCharsets.US_ASCII));
		for (FileReader reader : new FileReader[] { new StandardFileReader(file.getPath()),
				new MemoryMappedFileReader(file.getPath()), new RamFileReader(file.getPath()) }) {
			// Each reader must end the last line at the final CR and then return null.
			lines = new FileLineReader(reader.getFromOffsetReader(0, 16));
			assertEquals("alpha", lines.readLine());
			assertEquals("beta", lines.readLine());
			assertNull(lines.readLine());
		}
	}

	@Test
	public void filePathOfAClassResource() throws Exception {
		// The resource is written into the test class output folder; its name contains a space.
		File folder = new File(FileLineReaderAndHelperTest.class.getResource("/").toURI());
		File resource = new File(folder, "with space.txt");
		Files.write(resource.toPath(), "x".getBytes(StandardCharsets.US_ASCII));
		try {
			// The space in the name must come back as a plain space in the path.
			assertEquals(resource.getPath(), FileHelper.getFilePath(FileLineReaderAndHelperTest.class, "/with space.txt"));
			// A resource that does not exist yields null.
			assertNull(FileHelper.getFilePath(FileLineReaderAndHelperTest.class, "/missing.txt"));
		} finally {
			resource.delete();
		}
	}
}
