/*
 * Builds zip archives from files and gzip-compresses Java-serialized objects. The file overloads
 * all lead to compressFiles(File[], String), which picks the archive location, deletes any file
 * already there and copies each file into a flat entry named after the file alone. The object
 * helpers form a pair: zipObjectToOuputStream writes an object through ObjectOutputStream into
 * GZIP, and unzipObjectFromInputStream reads it back the same way. The byte-array versions wrap
 * these two and turn checked exceptions into RuntimeException.
 */
package au.com.obbetix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class that allows the compression of single or multiple files and the compression and decompression of
 * serializable objects. Unless the archive name contains a path, zipped files are created in the system temp directory.
 * 
 */

public class ZipTools {

	private static final Logger log = Logger.getLogger(ZipTools.class);
	/**
	 * The temp directory path always ends in a separator so that names can be appended directly;
	 * for example, "/tmp" becomes "/tmp/".
	 */
	private static String tempDir = (!System.getProperty("java.io.tmpdir").endsWith(File.separator)) ? System
			.getProperty("java.io.tmpdir") + File.separator : System.getProperty("java.io.tmpdir");

	public static File compressFile(String file) throws IOException {
		return compressFile(file, null);
	}

	public static File compressFile(String file, String archiveName) throws IOException {
		return compressFile(new File(file), archiveName);
	}

	public static File compressFile(File file) throws IOException {
		return compressFiles(new File[] { file }, null);
	}

	public static File compressFile(File file, String archiveName) throws IOException {
		return compressFiles(new File[] { file }, archiveName);
	}

	/**
	 * toArray fills the presized array in list order, and that order becomes the entry order in
	 * the archive.
	 */
	public static File compressFiles(List<File> files) throws IOException {
		File[] array = new File[files.size()];
		return compressFiles(files.toArray(array), null);
	}

	public static File compressFiles(List<File> files, String archiveName) throws IOException {
		File[] array = new File[files.size()];
		return compressFiles(files.toArray(array), archiveName);
	}

	public static File compressFiles(String directory) throws IOException {
		return compressFiles(directory, null, null);
	}

	public static File compressFiles(String directory, String archiveName) throws IOException {
		return compressFiles(directory, null, archiveName);
	}

	public static File compressFiles(String directory, FileFilter filter) throws IOException {
		return compressFiles(directory, filter, null);
	}

	public static File compressFiles(String directory, FileFilter filter, String archiveName) throws IOException {
		File dir = new File(directory);
		File[] files;

		// listFiles returns only direct children; subfolders are listed too, but opening one as a
		// FileInputStream fails, so the copy loop skips them.
		if (filter != null) {
			files = dir.listFiles(filter);
		} else {
			files = dir.listFiles();
		}

		// listFiles gives null when the path is not a folder; this fails before the archive is opened.
		if (files == null) {
			throw new FileNotFoundException(directory + " is not a folder");
		}

		return compressFiles(files, archiveName);
	}

	public static File compressFiles(File[] files) throws IOException {
		return compressFiles(files, null);
	}

	public static File compressFiles(File[] files, String archiveName) throws IOException {
		File zipFile = null;
		
		// With no name given, a uniquely named temp file is created and marked for deletion when
		// the JVM exits.
		if (archiveName == null || StringUtils.isEmpty(archiveName)) {
			zipFile = File.createTempFile("zip", ".zip");
			zipFile.deleteOnExit();
		} else {
			// The extension check ignores case, so "data.ZIP" is kept as it is while "data"
			// becomes "data.zip".
			if (!archiveName.toLowerCase(Locale.ENGLISH).endsWith(".zip")) {
				archiveName = archiveName + ".zip";
			}
			
			// A bare name is placed in the temp directory and deleted at JVM exit, while a name
			// containing a path is used as given and kept.
			if (!archiveName.contains(File.separator)) {
				archiveName = tempDir + archiveName;
				zipFile = new File(archiveName);
				zipFile.deleteOnExit();
			} else {
				zipFile = new File(archiveName);
			}
		}
		
		// An existing archive is deleted first, and a failed delete is only logged; the
		// FileOutputStream below overwrites the file either way.
		if (zipFile.exists()) {
			boolean successful = zipFile.delete();

			if (!successful) {
				log.error("Failed to zip file: " + zipFile.getPath());
			}
		}

		// Each file is copied in 2048-byte chunks through the one shared data array.
		int bufferSize = 2048;
		BufferedInputStream origin = null;
		byte[] data = new byte[bufferSize];
		FileOutputStream dest = new FileOutputStream(zipFile);
		ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

		for (File file : files) {
			// The file is closed however its copy ends.
			try (FileInputStream fi = new FileInputStream(file)) {
		        origin = new BufferedInputStream(fi, bufferSize);
		        // Entries use only the file name, so a second file with the same name from another
		        // folder makes putNextEntry throw a ZipException, which is an IOException, and
		        // that file is skipped.
		        ZipEntry entry = new ZipEntry(file.getName());
		        out.putNextEntry(entry);
				int count;
				while ((count = origin.read(data, 0, bufferSize)) != -1) {
					out.write(data, 0, count);
				}
			} catch (FileNotFoundException e) {
				// Just skip this file
			} catch (IOException e) {
				// Just skip this file
			}
		}

		// Closing finishes the archive by writing its central directory and also closes the
		// underlying file stream.
		out.close();
		return zipFile;
	}
	
	public static void zipObjectToOuputStream(Object o, OutputStream outputStream) throws IOException {
		
		// The GZIP stream wraps the caller's stream, so closing oos at the end also closes
		// outputStream.
		GZIPOutputStream outZipStream = new GZIPOutputStream(outputStream);
		ObjectOutputStream oos = new ObjectOutputStream(outZipStream);
		try {
			oos.writeObject(o);
			outZipStream.finish();
		} finally {
			oos.close();
		}
	}
	
	public static Object unzipObjectFromInputStream(InputStream inputStream) throws IOException, ClassNotFoundException {
		Object o = null;
		GZIPInputStream inZipStream = new GZIPInputStream(inputStream);
		ObjectInputStream ois = null;
		
		try {
			ois = new ObjectInputStream(inZipStream);
			o = ois.readObject();
		} finally {
			if (ois != null) {				
				ois.close();
			}
		}
		
		return o;
	}

	/**
	 * Unlike the stream versions, this wraps any IOException in a RuntimeException; one example is
	 * NotSerializableException when the object graph cannot be serialized.
	 */
	public static byte[] zipObjectToByteArray(Object o) {
		try{
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			zipObjectToOuputStream(o, bStream);
			return bStream.toByteArray();
		} catch(IOException e) {
			throw new RuntimeException("Unable to Zip Object", e);
		} 
	}
	
	/**
	 * The cast is unchecked, so a wrong T surfaces as a ClassCastException at the caller's
	 * assignment, not in this method.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T unzipByteArrayToObject(byte[] bytes){
		try {
			return (T) unzipObjectFromInputStream(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			throw new RuntimeException("Unable to Unzip bytes to Object", e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Unable to Unzip bytes to Object", e);
		}
	}
}
