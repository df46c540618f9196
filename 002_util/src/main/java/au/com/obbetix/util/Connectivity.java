package au.com.obbetix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Provides basic and convenient connectivity methods to either ping or 
 * attempt to connect to a server. 
 */
public class Connectivity {
	private static final Logger log = Logger.getLogger(Connectivity.class);
	
	/**
	 * Attempts to ping the client and returns TRUE if a positive
	 * response was received in the specified time frame. FALSE is
	 * returned otherwise.
	 * 
	 * @param host is the host name or IP address of the machine to contact
	 * @param timeoutAfter is the time, in milliseconds, to wait until the 
	 * client has timed out.
	 * @return TRUE if the client responded in the time specified, FALSE otherwise.
	 */
	public static boolean ping(final String host,final int timeoutAfter) {
		boolean result;
		Process process = null;
		try{
			// Get the IP address of the host to ping			
			InetAddress addr = InetAddress.getByName(host);
			// The name is resolved first, so an unknown host fails with UnknownHostException
			// before any process starts, and the command gets the numeric address.
			String pingCommand = "ping " + addr.getHostAddress();
			Runtime runtime = Runtime.getRuntime();
			process = runtime.exec(pingCommand);
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String inputLine;
			int count = 0;
			
			// One deadline covers the whole wait; the loop compares the current time against it
			// after every poll.
			DateTime t = (new DateTime()).plusMillis(timeoutAfter);
			
			// Runs the system ping command in a separate process and parses
			// its output to determine whether the host responded.
			
			boolean connected;
			while(true){
				// ready() is checked first so readLine() cannot block past the deadline while the
				// process writes nothing.
				if (in.ready()){
					inputLine=in.readLine(); 
					log.info(inputLine);
					
					count++;
					// The first two lines are only logged; the third decides the result, which is
					// true only if it contains the numeric address.
					if (count > 2){
						// If the number of lines read is greater than 2 we have
						// enough information so close the client.
						connected = inputLine.contains(addr.getHostAddress());
						break;
					}
				}
				
				if ((new DateTime()).isAfter(t)){
					// If we've exceeded the timeout constraint return false
					connected = false;
					break;
				}
				
				// Polls every 15 ms rather than spinning.
				Thread.sleep(15);
			}
			
			in.close();
			process.destroy();
			
			result = connected;
		}
		catch (SecurityException e){
			log.error("Failed to ping server. Security exception trying to resolve the host name to an IP address.",e);
			result = false;
		}
		catch (UnknownHostException e) {
			log.error("Failed to ping server. Unknown host received trying to resolve host to IP.",e);
			result = false;
		}
		catch (IOException e) {
			log.error("Failed to ping server. IO error executing the ping command.",e);
			result = false;
		}
		catch (InterruptedException e){
			log.error("Failed to ping server. Thread was interrupted whilst waiting for ping client to respond.",e);
			result = false;
		}
		finally {
			// Destroying the process also closes its streams, whichever way the wait ended.
			if (process != null) process.destroy();
		}
		return result;
	}
	
	/**
	 * Attempts to make an HTTP connection with the host and returns
	 * true if successful. <b>False</b> is returned otherwise.
	 * @param host is the host name of the machine to contact
	 * @param timeoutAfter is the connect timeout, and the timeout for the reply, in milliseconds
	 * @return true if a response code was received, false otherwise.
	 */
	public static boolean connectToHttp(String host, int timeoutAfter){
		boolean result;
		try {			
			// host is appended after the scheme as given, so it may also carry a port or path.
			URL myURL = new URL("http://" + host);
			HttpURLConnection myURLConnection = (HttpURLConnection)myURL.openConnection();
			myURLConnection.setDoOutput(false);
			myURLConnection.setConnectTimeout(timeoutAfter);
			myURLConnection.setReadTimeout(timeoutAfter);
			myURLConnection.connect();
			int responseCode = myURLConnection.getResponseCode();
			myURLConnection.disconnect();
			// getResponseCode() returns -1 when the reply is not valid HTTP; any real status,
			// including 404 or 500, counts as reachable.
			result = responseCode != -1;
		}
		catch (SocketTimeoutException ste){
			// If we timeout we bail.
			log.error("Failed to connect to server over HTTP (timed out).",ste);
			result = false;
		}
		catch (IOException e){
			log.error("Failed to connect to server over HTTP.",e);
			result = false;
		}
		return result;
	}
}
