/*
 * Tests LogUtils. Each level method logs through log4j and returns the message, or an empty string
 * when that level is off for the logger. A logger with no appenders gets one on first use. Log
 * files are found under catalina.base, read by URL, and named from a request path.
 */
package au.com.obbetix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LogUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void levelMethodsLogAndReturnTheMessageOrEmptyWhenOff() {
		Logger logger = Logger.getLogger("LogUtilsTest.levels");
		StringWriter out = new StringWriter();
		// The layout writes the level and the message and ends each entry with a semicolon, so the
		// whole log can be compared as one string.
		logger.addAppender(new WriterAppender(new PatternLayout("%p %m;"), out));
		logger.setLevel(Level.INFO);

		assertEquals("i", LogUtils.info(logger, "i"));
		// Debug and trace are below INFO, so nothing is logged and an empty string comes back.
		assertEquals("", LogUtils.debug(logger, "d"));
		assertEquals("", LogUtils.trace(logger, "t"));
		assertEquals("w", LogUtils.warn(logger, "w"));
		assertEquals("f", LogUtils.fatal(logger, "f"));
		assertEquals("e", LogUtils.error(logger, "e"));
		assertEquals("INFO i;WARN w;FATAL f;ERROR e;", out.toString());

		logger.setLevel(Level.ALL);
		assertEquals("d", LogUtils.logging(logger, "d", Level.DEBUG));
		assertEquals("t", LogUtils.logging(logger, "t", Level.TRACE));
		// Level.ALL is logged at trace level, as the TRACE a entry in the final check shows, while
		// OFF logs nothing.
		assertEquals("a", LogUtils.logging(logger, "a", Level.ALL));
		assertEquals("i", LogUtils.logging(logger, "i", Level.INFO));
		assertEquals("w", LogUtils.logging(logger, "w", Level.WARN));
		assertEquals("f", LogUtils.logging(logger, "f", Level.FATAL));
		assertEquals("e", LogUtils.logging(logger, "e", Level.ERROR));
		assertEquals("", LogUtils.logging(logger, "o", Level.OFF));
		assertTrue(out.toString().endsWith("DEBUG d;TRACE t;TRACE a;INFO i;WARN w;FATAL f;ERROR e;"));
	}

	@Test
	public void loggerWithoutAppendersGetsOne() {
		Logger.getLogger(LogUtilsTest.class).setLevel(Level.ALL);
		// The class logger starts with no appenders, and the check at the end shows that LogUtils
		// has added one.
		assertFalse(Logger.getLogger(LogUtilsTest.class).getAllAppenders().hasMoreElements());
		assertEquals("by class", LogUtils.info(LogUtilsTest.class, "by class"));
		assertEquals("d", LogUtils.debug(LogUtilsTest.class, "d"));
		assertEquals("t", LogUtils.trace(LogUtilsTest.class, "t"));
		assertTrue(Logger.getLogger(LogUtilsTest.class).getAllAppenders().hasMoreElements());
	}

	@Test
	public void logFilesLocationAndNames() throws Exception {
		// Without catalina.base the location is the relative folder logs; with it set, the
		// location is logs under that folder.
		System.clearProperty("catalina.base");
		assertEquals("logs", LogUtils.getLocation());
		System.setProperty("catalina.base", temp.getRoot().getPath());
		try {
			assertEquals(temp.getRoot().getPath() + File.separator + "logs", LogUtils.getLocation());
			File logs = temp.newFolder("logs");
			File log = new File(logs, "server.log");
			Files.write(log.toPath(), "started".getBytes());
			// The folder holds only server.log, so that one file is the whole expected list.
			assertArrayEquals(new File[] { log }, LogUtils.getLogFiles());
		} finally {
			System.clearProperty("catalina.base");
		}

		// the URL's host and path join as host:path
		File hostFolder = new File("logutils-host:");
		try {
			FileUtils.writeStringToFile(new File(hostFolder, "a.log"), "line", "UTF-8");
			assertArrayEquals("line".getBytes(), LogUtils.getURLAsBytes("file://logutils-host/a.log"));
		} finally {
			// Removes the folder even if the read fails, because it sits in the working directory
			// and not in the temporary folder.
			FileUtils.deleteQuietly(hostFolder);
		}

		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getPathInfo()).thenReturn("/logs/view/server.log");
		// The last segment of the path is taken as the file name.
		assertEquals("server.log", LogUtils.getLogFileName(request));
	}
}
