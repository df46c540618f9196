package au.com.obbetix.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class IfmHttpUtils {

	private static Logger log = Logger.getLogger(IfmHttpUtils.class);

	// Header field names used to identify the user, subscription, account and market of a request
	public static class Headers {
		public static final String USERNAME = "X-IFM-UID";
		public static final String SUBSCRIPTION = "X-IFM-SID";
		public static final String ACCOUNT = "X-IFM-AID";
		public static final String MARKET = "MARKET";


		private Headers() {
			// prevent from being instantiated
		}
	}

	/**
	 * Returns the base url for the context incomming to the servlet
	 * Automatically adds trailing slash.
	 *
	 * @param req the incoming request
	 * @param includeContext whether or not to include the context on the end
	 * @return the base url
	 */
	public static String getContextBaseUrl(HttpServletRequest req, boolean includeContext) {
		String protocol = req.getScheme();
		if (protocol != null && protocol.length() > 0) {
			protocol = protocol + "://";
		} else {
			protocol = "http://";
		}

		String serverName = req.getServerName();
		if (serverName == null || StringUtils.isEmpty(serverName)) {
			serverName = "localhost";
		}

		int portNumber = req.getServerPort();
		String portString = "";
		if (portNumber != 80) {
			portString = ":"+Integer.toString(portNumber);
		}

		String contextPath = req.getContextPath();
		if (contextPath == null) {
			contextPath = "";
		} else {
			contextPath = contextPath.replace("/", "");
		}

		StringBuilder sb = new StringBuilder();
		sb.append(protocol.trim());
		sb.append(serverName.trim());
		sb.append(portString.trim());
		sb.append("/");
		if (includeContext && !contextPath.trim().isEmpty()) {
			sb.append(contextPath.trim());
			sb.append("/");
		}

		return sb.toString();
	}


	/**
	 * Simple method for doing a post. It will return -1 if it has problems, otherwise it will return the response code.
	 * @param postUrl the url to post to
	 * @param postContent the content to write
	 * @return the response code, or -1 on failure
	 */
	public static int post(String postUrl, String postContent) {
		URL url = null;
		URLConnection connection = null;
		OutputStreamWriter wr = null;

		try {
			url = new URL(postUrl);
		} catch (MalformedURLException e) {
			log.error(e,e);
			return -1;
		}

		try {
			// Create connection
			connection = url.openConnection();
			connection.setDoOutput(true);

			// write stream
			wr = new OutputStreamWriter(connection.getOutputStream());
			wr.write(postContent);
			wr.flush();
			wr.close();
		} catch (IOException e) {
			log.error(e,e);
			return -1;
		} finally {
			try {
				if (wr != null) {
					wr.close();
				}
			} catch (IOException e) {
				log.error(e,e);
			}
		}

		HttpURLConnection httpConnection = (HttpURLConnection) connection;
		try {
			// As we have gotten to this point without any IOExceptions we'll assume that the stream has been written
			return httpConnection.getResponseCode();
		} catch (IOException e) {
			log.error(e,e);
			return -1;
		}
	}

	/**
	 * Utility method to retrieve a value from a forced/hard coded value or from a request header.
	 * Hard coded will always win.
	 *
	 * @param valueName The name of the value, only used for logging.
	 * @param request May or may not be an HTTP request.
	 * @param forcedValue A forced value.
	 * @param headerName The name of the header to check if the forced value is null/empty.
	 * @return The found value, or null if none was found.
	 */
	public static String getValueFromForcedOrRequest(String valueName, ServletRequest request, String forcedValue, String headerName) {
		return getValueFromForcedOrRequest(valueName, request, forcedValue, headerName, null);
	}

	/**
	 * Utility method to retrieve a value from a forced/hard coded value or from a request header.
	 * Hard coded will always win.
	 *
	 * @param valueName The name of the value, only used for logging.
	 * @param request May or may not be an HTTP request.
	 * @param forcedValue A forced value.
	 * @param headerName The name of the header to check if the forced value is null/empty.
	 * @param fallbackForcedValue An optional fallback for forced value for older schemas.
	 * @return The found value, or null if none was found.
	 */
	public static String getValueFromForcedOrRequest(String valueName, ServletRequest request, String forcedValue, String headerName, String fallbackForcedValue) {
		return getValueFromForcedOrRequest(valueName, request, null, forcedValue, headerName, fallbackForcedValue);
	}

	/**
	 * Utility method to retrieve a value from a forced/hard coded value or from a request header or an alternative header map.
	 * Hard coded will always win.
	 *
	 * @param valueName The name of the value, only used for logging.
	 * @param request May or may not be an HTTP request.
	 * @param alternativeHeaders A map containing alternative header/value pairs.
	 * @param forcedValue A forced value.
	 * @param headerName The name of the header to check if the forced value is null/empty.
	 * @param fallbackForcedValue An optional fallback for forced value for older schemas.
	 * @return The found value, or null if none was found.
	 */
	public static String getValueFromForcedOrRequest(String valueName, ServletRequest request, Map<String, String> alternativeHeaders,
			String forcedValue, String headerName, String fallbackForcedValue) {
		String value = forcedValue;

		if (value == null || StringUtils.isEmpty(value.trim())) {
			// If there is no hard coded value, look for the value in the http request.

			if (request instanceof HttpServletRequest) {
				HttpServletRequest httpServletRequest = (HttpServletRequest) request;

				value = httpServletRequest.getHeader(headerName);

				if (value != null && !StringUtils.isEmpty(value.trim())) {
					//
					// Got the value from the request headers.
					//
					if (log.isDebugEnabled()) {
						log.debug("Found "+valueName + " in request header - " + value);
					}
				} else if (alternativeHeaders != null && alternativeHeaders.containsKey(headerName)) {
					//
					// Got the value from an alternative header map.
					//
					value = alternativeHeaders.get(headerName);

					if (log.isDebugEnabled()) {
						log.debug("Found "+valueName + " in alternative header - " + value);
					}
				} else {
					//
					// Unable to get the value from the headers, so we'll try the cookies next.
					//
					Cookie cookies[] = httpServletRequest.getCookies();
					if (cookies != null) {
						for (Cookie c : cookies) {
							if (c.getName().equals(headerName)) {

								value = c.getValue();
								if (log.isDebugEnabled()) {
									log.debug("Found "+valueName + " in cookie - " + value);
								}
								break;
							}
						}
					}

					if (value == null || StringUtils.isEmpty(value.trim())) {
						//
						// Unable to get the value from the headers or the cookies, so we'll try the parameters as a last resort.
						//
						value = httpServletRequest.getParameter(headerName);

						if (log.isDebugEnabled() && value != null) {
							log.debug("Found "+valueName + " in cookie - " + value);
						}
					}
				}
			} else if (log.isDebugEnabled()) {
				//
				// Unable to retrieve the value from the request.
				//
				log.error("ServletRequest is not an HttpServletRequest - can't extract "+valueName+" from the headers/cookies");
			}
		} else if (log.isDebugEnabled()) {
			log.debug("Found forced " + valueName + " - " + value);
		}

		if (value == null || StringUtils.isEmpty(value.trim())) {
			//
			// After all the effort we couldn't get the value from the hard coded value, request headers or the request cookies.
			// So we'll check to see if there is a fallback value and whether or not we got that earlier.
			//
			if (fallbackForcedValue != null && !StringUtils.isEmpty(fallbackForcedValue.trim())) {

				value = fallbackForcedValue;
				log.warn("Using forced value for " + valueName + " from older schema - please update configuration to use new schema only.");

			} else {
				//
				// All attempts have failed... we simply could not find the value :(
				//

				value = null;
				if (log.isDebugEnabled()) {
					log.debug("Could not find "+valueName+"...");
				}
			}
		}

		return value;
	}
}
