/*
 * Provides file and stream helpers through one eagerly created instance, plus static helpers for
 * content types, generated names and quiet deletion. The object save and load overloads fill in
 * defaults and funnel into the File-based writer and the InputStream-based reader. Both round the
 * requested buffer size up to a multiple of 512 when compressed or 4 otherwise. They then either
 * hand the buffered stream to ZipTools or use standard Java object serialization. The class holds
 * no instance state, so the single instance can be shared.
 */
package au.com.obbetix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class FileUtil
{
	private static FileUtil instance = new FileUtil();
	private static final Logger log = Logger.getLogger(FileUtil.class);

	public static FileUtil getInstance()
	{
		return instance;
	}

	private FileUtil()
	{
	}

	/**
	 * Writes one byte at a time, then flushes and closes the caller's stream, so the stream cannot
	 * be reused afterwards.
	 */
	public void toOutputSteam(byte[] bytes, OutputStream os) throws IOException
	{
		try
		{
			for (byte aByte : bytes)
			{
				os.write(aByte);
			}

			os.flush();
			os.close();
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * readLine drops line terminators, so "a\nb" comes back as "ab"; bytes are decoded with the
	 * platform default charset.
	 */
	public String readFromByteArrayOutputStream(ByteArrayOutputStream bos) throws IOException
	{
		ByteArrayInputStream bis = new ByteArrayInputStream(bos.toByteArray());
		BufferedReader br = new BufferedReader(new InputStreamReader(bis));
		StringBuilder sb = new StringBuilder();

		String currentLine = "";

		while ((currentLine = br.readLine()) != null)
		{
			sb.append(currentLine);
		}

		bis.close();
		br.close();

		return sb.toString();
	}

	/**
	 * Reads through the output stream's own file descriptor, so reading starts at that
	 * descriptor's current position; lines are joined without separators.
	 */
	public String readFromFileOutputStream(FileOutputStream fos) throws IOException
	{
		FileInputStream fis = new FileInputStream(fos.getFD());
		BufferedReader br = new BufferedReader(new FileReader(fis.getFD()));
		StringBuilder sb = new StringBuilder();

		String currentLine = "";

		while ((currentLine = br.readLine()) != null)
		{
			sb.append(currentLine);
		}

		fis.close();
		br.close();

		return sb.toString();
	}

	public byte[] getFileAsBytes(String filename) throws IOException
	{
		File file = new File(filename);

		return getFileAsBytes(file);
	}

	public byte[] getFileAsBytes(File file) throws IOException
	{
		try
		{
			// The array is sized from the file length at call time, cast to int, and filled by a
			// single read call.
			byte[] bytes = new byte[(int) file.length()];

			FileInputStream fis = null;
			BufferedInputStream bis = null;

			try
			{
				fis = new FileInputStream(file);

				bis = new BufferedInputStream(fis, 8000);

				bis.read(bytes);

				return bytes;
			}
			finally
			{
				if (fis != null)
				{
					fis.close();
				}

				if (bis != null)
				{
					bis.close();
				}
			}
		}
		catch (IOException e)
		{
			throw e;
		}
	}

	/**
	 * Any existing file is deleted first; a failed delete is logged and thrown as IOException, as
	 * is a failed createNewFile.
	 */
	public File writeBytesToFile(byte[] fileBytes, String path) throws IOException
	{
		File file = new File(path);

		if (file.exists())
		{
			boolean fileDeleted = file.delete();

			if (!fileDeleted)
			{
				log.error("Failed to delete File: " + file.getName() + " (When trying to overwrite it)");

				throw new IOException("Could not remove existing file (" + file.getName() + ")");
			}
		}

		if (file.createNewFile())
		{
			FileOutputStream fos = null;

			try
			{
				fos = new FileOutputStream(path);

				BufferedOutputStream bos = new BufferedOutputStream(fos, 8000);

				bos.write(fileBytes);

				bos.flush();

				bos.close();

				return file;
			}
			finally
			{
				if (fos != null)
				{
					fos.close();
				}
			}
		}
		else
		{
			throw new IOException("Could not create file (" + file.getName() + ")");
		}
	}

	public void writeObjectToFile(Object o, String path, boolean overwrite) throws IOException
	{
		writeObjectToFile(o, path, overwrite, DEFAULT_MAX_BUFFER);
	}

	public void writeObjectToFile(Object o, String path, boolean overwrite, boolean compress) throws IOException
	{
		writeObjectToFile(o, path, overwrite, DEFAULT_MAX_BUFFER, compress);
	}

	public void writeObjectToFile(Object o, File file, boolean overwrite) throws IOException
	{
		writeObjectToFile(o, file, overwrite, DEFAULT_MAX_BUFFER, false);
	}

	public void writeObjectToFile(Object o, String path, boolean overwrite, int size) throws IOException
	{
		writeObjectToFile(o, path, overwrite, size, false);
	}

	public void writeObjectToFile(Object o, URI uri, boolean overwrite, int size, boolean compress) throws IOException
	{
		writeObjectToFile(o, new File(uri), overwrite, size, compress);
	}

	public void writeObjectToFile(Object o, String path, boolean overwrite, int size, boolean compress) throws IOException
	{
		writeObjectToFile(o, new File(path), overwrite, size, compress);
	}

	/**
	 * The loop stops when Math.IEEEremainder returns 0. For example, size 1000 with compress true
	 * rises to 1024, while the default 8192 is already aligned. A size of 0 stays 0, which
	 * BufferedOutputStream rejects with IllegalArgumentException.
	 */
	public void writeObjectToFile(Object o, File file, boolean overwrite, int size, boolean compress) throws IOException
	{
		int multiple = compress ? 512 : 4;

		while (Math.IEEEremainder(size, multiple) != 0)
		{
			size++;
		}

		// With overwrite false an existing file is left untouched and the method returns silently,
		// so callers cannot tell that nothing was written.
		if (file.exists())
		{
			if (!overwrite)
			{
				log.debug("File " + file.getName() + " exists - exiting save method.");
				return;
			}
			else
			{
				log.debug("File " + file.getName() + " already exists!");

				boolean fileDeleted = file.delete();

				if (!fileDeleted)
				{
					log.error("Failed to delete File: " + file.getName() + " (When trying to overwrite it)");

					throw new IOException("Could not remove existing file (" + file.getName() + ")");
				}
			}
		}

		if (file.createNewFile())
		{
			FileOutputStream fos = null;
			BufferedOutputStream bos = null;

			try
			{
				fos = new FileOutputStream(file);

				bos = new BufferedOutputStream(fos, size);

				// The compressed path delegates the whole write to ZipTools; the plain path uses
				// ObjectOutputStream, so the object graph must be Serializable.
				if (compress)
					ZipTools.zipObjectToOuputStream(o, bos);
				else
				{
					ObjectOutputStream oos = new ObjectOutputStream(bos);

					oos.writeObject(o);

					oos.flush();

					oos.close();
				}

			}
			finally
			{
				if (fos != null)
				{
					fos.close();
				}

				if (bos != null)
				{
					bos.close();
				}
			}
		}
		else
		{
			throw new IOException("Could not create file (" + file.getName() + ")");
		}
	}

	/**
	 * FileWriter creates or truncates the file and uses the default charset; try-with-resources
	 * closes it even when write fails.
	 */
	public void writeStringToFile(String string, String path) throws IOException
	{
		try (FileWriter fw = new FileWriter(path))
		{
			fw.write(string);
		}
	}

	public Object loadObjectFromFile(String path) throws IOException, ClassNotFoundException
	{
		return loadObjectFromFile(path, DEFAULT_MAX_BUFFER);
	}

	public Object loadObjectFromFile(String path, boolean compressed) throws IOException, ClassNotFoundException
	{
		return loadObjectFromFile(path, DEFAULT_MAX_BUFFER, compressed);
	}

	public Object loadObjectFromFile(String path, int size) throws IOException, ClassNotFoundException
	{
		return loadObjectFromFile(path, size, false);
	}

	public Object loadObjectFromFile(String path, int size, boolean compressed) throws IOException, ClassNotFoundException
	{
		return loadObjectFromFile(new File(path), size, compressed);
	}

	/**
	 * Returns null without error when the file is null or does not exist, so callers must check
	 * the result.
	 */
	public Object loadObjectFromFile(File file, int size, boolean compressed) throws IOException, ClassNotFoundException
	{
		Object result = null;

		FileInputStream fis = null;

		try
		{
			if (file != null && file.exists())
			{
				fis = new FileInputStream(file);

				result = loadObjectFromFile(fis, size, compressed);
			}
		}
		finally
		{
			if (fis != null)
			{
				fis.close();
			}
		}

		return result;
	}

	/**
	 * Applies the same buffer rounding as the writer, so files saved with a given size and
	 * compress flag read back with the matching flag. Closing the BufferedInputStream also closes
	 * the caller's stream.
	 */
	public Object loadObjectFromFile(InputStream stream, int size, boolean compressed) throws IOException, ClassNotFoundException
	{
		Object result = null;

		int multiple = compressed ? 512 : 4;

		while (Math.IEEEremainder(size, multiple) != 0)
		{
			size++;
		}

		BufferedInputStream bis = null;
		ObjectInputStream ois = null;

		try
		{
			bis = new BufferedInputStream(stream, size);

			if (compressed)
				result = ZipTools.unzipObjectFromInputStream(bis);
			else
			{
				ois = new ObjectInputStream(bis);

				result = ois.readObject();
			}
		}
		finally
		{
			if (bis != null)
			{
				bis.close();
			}

			if (ois != null)
			{
				ois.close();
			}
		}

		return result;
	}

	/**
	 * 8192 is a multiple of both 512 and 4, so the rounding loops leave it unchanged.
	 */
	final private static int DEFAULT_MAX_BUFFER = 8192;

	/**
	 * Suffix checks are case-sensitive and the first match wins; "report.PDF" falls through to
	 * text/plain. A null name throws NullPointerException.
	 */
	public static String guessContentTypeFromName(String name)
	{
		if (name.endsWith(".html") || name.endsWith(".htm"))
		{
			return "text/html";
		}
		else if (name.endsWith(".txt") || name.endsWith(".java"))
		{
			return "text/plain";
		}
		else if (name.endsWith(".gif"))
		{
			return "image/gif";
		}
		else if (name.endsWith(".class") || name.endsWith(".xml"))
		{
			return "application/octet-stream";
		}
		else if (name.endsWith(".jpg") || name.endsWith(".jpeg"))
		{
			return "image/jpeg";
		}
		else if (name.endsWith(".png"))
		{
			return "image/png";
		}
		else if (name.endsWith(".pdf"))
		{
			return "application/pdf";
		}
		else if (name.endsWith(".csv"))
		{
			return "text/csv";
		}
		else
		{
			return "text/plain";
		}
	}

	/**
	 * A null directory is ignored, and a failed mkdirs is only logged, so callers get no exception
	 * when creation fails.
	 */
	public void ensureDirectoryExists(final File directory)
	{
		if (directory != null)
		{
			if (!directory.exists())
			{
				boolean successful = directory.mkdirs();

				if (!successful)
				{
					log.error("Failed to make directory: " + directory.getPath());
				}
			}
		}
	}

	public void ensureDirectoryExists(final String directoryPath)
	{
		File directory = new File(directoryPath);

		ensureDirectoryExists(directory);

	}

	/*
	 * Generates a filename, with a timestamp and milleseconds, plus a random number to avoid collisions
	 * @param extension ie ".pdf", ".png"
	 * @return String of a filename
	 */
	public static String generateFileNameOnly(String fileExtension)
	{
		Date current = new Date();
		// Pattern S gives unpadded milliseconds, so the timestamp part varies in length.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssS");

		Random r = new Random();
		Long v = r.nextLong();

		v = (v < 0) ? -1 * v : v; 	// get ride of any minus numbers

		// The timestamp, random digits and extension are joined with no separators, for example a
		// timestamp, then a long's digits, then ".pdf".
		return formatter.format(current) + String.valueOf(v) + fileExtension;
	}

	/*
	 * Deletes a file quietly if it exists (don't fail)
	 * 
	 * @return true if the file was deleted, otherwise false
	 */
	public static boolean deleteQuietlyIfExists(File file)
	{
		// Returns true when there was nothing to delete, so false means only that an existing file
		// could not be removed.
		boolean deleted = true; // Need this so that default return will not be false

		if (file != null && file.exists())
		{
			deleted = FileUtils.deleteQuietly(file);
		}

		return deleted;
	}

}
