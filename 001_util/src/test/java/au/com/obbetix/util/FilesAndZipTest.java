/*
 * Checks FileUtil and ZipTools against a temporary folder. It covers bytes, text and serialized
 * objects written to files and read back; content types guessed from file names; folder creation
 * and deletion; zip archives built from file lists or filtered folders; and gzip-compressed
 * objects in streams and byte arrays.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FilesAndZipTest {

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so the files
	 * written here do not outlive the test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private final FileUtil files = FileUtil.getInstance();

	@Test
	public void bytesStringsAndObjectsToAndFromFiles() throws Exception {
		String bytesPath = new File(temp.getRoot(), "data.bin").getPath();
		files.writeBytesToFile(new byte[] { 1, 2, 3 }, bytesPath);
		// The second write replaces the file instead of appending to it, so only 4 and 5 remain.
		files.writeBytesToFile(new byte[] { 4, 5 }, bytesPath);
		assertArrayEquals(new byte[] { 4, 5 }, files.getFileAsBytes(bytesPath));

		String objectPath = new File(temp.getRoot(), "list.ser").getPath();
		files.writeObjectToFile(new ArrayList<String>(Arrays.asList("a", "b")), objectPath, false);
		assertEquals(Arrays.asList("a", "b"), files.loadObjectFromFile(objectPath));
		// With false as the third argument, an existing file is left unchanged, so the old list a,
		// b is still read back.
		files.writeObjectToFile(new ArrayList<String>(Arrays.asList("c")), objectPath, false);
		assertEquals(Arrays.asList("a", "b"), files.loadObjectFromFile(objectPath));
		files.writeObjectToFile(new ArrayList<String>(Arrays.asList("c")), objectPath, true);
		assertEquals(Arrays.asList("c"), files.loadObjectFromFile(objectPath));

		String zippedPath = new File(temp.getRoot(), "list.gz").getPath();
		// True as the fourth argument writes the object compressed, and loadObjectFromFile must be
		// told the same thing to read it back.
		files.writeObjectToFile("compressed", zippedPath, true, true);
		assertEquals("compressed", files.loadObjectFromFile(zippedPath, true));
		// A missing file gives null rather than an exception.
		assertNull(files.loadObjectFromFile(new File(temp.getRoot(), "none").getPath()));

		String textPath = new File(temp.getRoot(), "text.txt").getPath();
		files.writeStringToFile("line1\nline2", textPath);
		assertEquals("line1\nline2", new String(files.getFileAsBytes(textPath), StandardCharsets.UTF_8));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		files.toOutputSteam("one\ntwo".getBytes(StandardCharsets.UTF_8), out);
		// Reading the stream back is expected to give onetwo, without the line break that was
		// written in.
		assertEquals("onetwo", files.readFromByteArrayOutputStream(out));
	}

	@Test
	public void namesFoldersAndDeletion() throws Exception {
		// The expected mapping: htm to HTML, png to PNG and csv to CSV, while xml falls to the
		// generic binary type and an upper-case PDF to plain text.
		assertEquals("text/html", FileUtil.guessContentTypeFromName("a.htm"));
		assertEquals("image/png", FileUtil.guessContentTypeFromName("a.png"));
		assertEquals("application/octet-stream", FileUtil.guessContentTypeFromName("a.xml"));
		assertEquals("text/csv", FileUtil.guessContentTypeFromName("a.csv"));
		assertEquals("text/plain", FileUtil.guessContentTypeFromName("a.PDF"));

		File nested = new File(temp.getRoot(), "a/b/c");
		files.ensureDirectoryExists(nested.getPath());
		assertTrue(nested.isDirectory());

		// A generated name is digits followed by the given suffix, and two calls in a row are
		// expected to differ.
		String name = FileUtil.generateFileNameOnly(".pdf");
		assertTrue(name.matches("\\d+\\.pdf"));
		assertNotEquals(name, FileUtil.generateFileNameOnly(".pdf"));

		assertTrue(FileUtil.deleteQuietlyIfExists(new File(temp.getRoot(), "a")));
		assertFalse(nested.exists());
		// Deleting a path that does not exist still reports true.
		assertTrue(FileUtil.deleteQuietlyIfExists(new File(temp.getRoot(), "missing")));
	}

	/**
	 * Lists each entry of a zip as name=content, in archive order, so names and contents can be
	 * compared in one assertion.
	 */
	private static List<String> entries(File zip) throws Exception {
		List<String> names = new ArrayList<String>();
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				names.add(entry.getName() + "=" + IOUtils.toString(in, StandardCharsets.UTF_8));
			}
		}
		return names;
	}

	@Test
	public void zipsFilesAndFolders() throws Exception {
		File folder = temp.newFolder("logs");
		File a = new File(folder, "a.log");
		File b = new File(folder, "b.txt");
		Files.write(a.toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "beta".getBytes(StandardCharsets.UTF_8));

		File fromList = ZipTools.compressFiles(Arrays.asList(a, b), new File(temp.getRoot(), "list").getPath());
		// The .zip suffix is added to the path given.
		assertTrue(fromList.getName().equals("list.zip"));
		assertEquals(Arrays.asList("a.log=alpha", "b.txt=beta"), entries(fromList));

		// Only files that pass the filter are added, so b.txt is left out.
		File fromFolder = ZipTools.compressFiles(folder.getPath(), (FileFilter) f -> f.getName().endsWith(".log"));
		assertEquals(Arrays.asList("a.log=alpha"), entries(fromFolder));
	}

	@Test
	public void gzipsObjects() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipTools.zipObjectToOuputStream(new ArrayList<Integer>(Arrays.asList(1, 2)), out);
		assertEquals(Arrays.asList(1, 2), ZipTools.unzipObjectFromInputStream(new ByteArrayInputStream(out.toByteArray())));

		byte[] bytes = ZipTools.zipObjectToByteArray("parts");
		String back = ZipTools.unzipByteArrayToObject(bytes);
		assertEquals("parts", back);
	}
}
