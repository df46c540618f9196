package au.com.obbetix.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Appender;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public final class LogUtils {

	public static File[] getLogFiles() {
	    File dir = new File(getLocation());
	    return dir.listFiles();
	}

	public static byte[] getURLAsBytes (String url) {
		try {
		    URL fileURL = new URL(url);
			return FileUtil.getInstance().getFileAsBytes(fileURL.getHost()+":"+fileURL.getFile());
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public static String getLocation() {
		String loc = System.getProperty("catalina.base");
		if(loc == null || loc.length() == 0){
			loc = "logs";
		} else {
			loc +=File.separator+"logs";
		}
		return loc;
	}

	public static String getLogFileName(HttpServletRequest request) {

		String path[] = request.getPathInfo().split("/");
		return path[3];

	}

	/**
	 * Gets the Logger for the given class and makes sure it has an appender
	 *
	 * @param loggerClass
	 * @return
	 */
	private static Logger createLogger(Class<? extends Object> loggerClass) {
		Logger logger =  Logger.getLogger(loggerClass);

		makeSureHasAppender(logger);

		return logger;
	}

	private static void makeSureHasAppender(Logger logger) {
		// Create a ConsoleAppender if the logger has no appenders
		if (logger.getAllAppenders() != null && !logger.getAllAppenders().hasMoreElements()){
			Appender consolAppender = new ConsoleAppender( new PatternLayout(  "%d [%c{1}] %-5p - %m%n" ) );
			logger.addAppender(consolAppender);
		}

	}

	/**
	 * Logs a message at info level
	 * If logging is disabled, then simply return an empty String
	 * @param loggerClass class whose logger is used
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String info(Class<? extends Object> loggerClass, String myMsg) {
		Logger logger = createLogger( loggerClass);
		return info(logger, myMsg);
	}

	/**
	 * Logs a message at debug level
	 * If logging is disabled, then simply return an empty String
	 * @param loggerClass class whose logger is used
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String debug(Class<? extends Object> loggerClass, String myMsg) {
		Logger logger = createLogger( loggerClass);
		return debug(logger, myMsg);
	}

	/**
	 * Logs a message at trace level
	 * If logging is disabled, then simply return an empty String
	 * @param loggerClass class whose logger is used
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String trace(Class<? extends Object> loggerClass, String myMsg) {
		Logger logger = createLogger( loggerClass);
		return trace(logger, myMsg);
	}

	/**
	 * Logs a message at info level
	 * If logging is disabled, then simply return an empty String
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String info(Logger  logger, String myMsg) {
		makeSureHasAppender(logger);
		if(logger.isInfoEnabled()) {
			logger.info(myMsg);
			return myMsg;
		} else {
			return "";
		}
	}

	/**
	 * Logs a message at debug level
	 * If logging is disabled, then simply return an empty String
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String debug(Logger  logger, String myMsg) {
		makeSureHasAppender(logger);
		if(logger.isDebugEnabled()) {
			logger.debug(myMsg);
			return myMsg;
		} else {
			return "";
		}
	}

	/**
	 * Logs a message at trace level
	 * If logging is disabled, then simply return an empty String
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String trace(Logger  logger, String myMsg) {
		makeSureHasAppender(logger);
		if(logger.isTraceEnabled()) {
			logger.trace(myMsg);
			return myMsg;
		} else {
			return "";
		}
	}

	/**
	 * Logs a message at warn level
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String warn(Logger  logger, String myMsg) {
		makeSureHasAppender(logger);
		logger.warn(myMsg);
		return myMsg;
	}

	/**
	 * Logs a message at fatal level
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String fatal(Logger logger, String myMsg) {
		makeSureHasAppender(logger);
		logger.fatal(myMsg);
		return myMsg;
	}

	/**
	 * Logs a message at error level
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @return Message given
	 */
	public static String error(Logger logger, String myMsg) {
		makeSureHasAppender(logger);
		logger.error(myMsg);
		return myMsg;
	}

	/**
	 * Logs a message at specified level
	 * @param logger logger to use
	 * @param myMsg message to log
	 * @param level the logging level
	 * @return Message given
	 */
	public static String logging(Logger logger, String myMsg, Level level){
		if(Level.INFO.equals(level)){
			return info(logger, myMsg);
		} else if (Level.DEBUG.equals(level)) {
			return debug(logger, myMsg);
		} else if (Level.TRACE.equals(level)) {
			return trace(logger, myMsg);
		} else if (Level.WARN.equals(level)) {
			return warn(logger, myMsg);
		} else if (Level.FATAL.equals(level)) {
			return fatal(logger, myMsg);
		} else if (Level.ERROR.equals(level)) {
			return error(logger, myMsg);
		} else if (Level.ALL.equals(level)) {
			return trace(logger, myMsg);
		} else {
			return "";
		}
	}
}
