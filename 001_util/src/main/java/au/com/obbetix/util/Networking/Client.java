/*
 * Holds the message framing shared by the networking clients. Each outgoing message is wrapped
 * between a start and an end delimiter, and incoming bytes are scanned for the first complete
 * delimited frame. setDelimiters must run before the other helpers, because they read the
 * delimiter fields, which stay null until then. The transport methods are abstract and are filled
 * in by the TCP and UDP subclasses.
 */
package au.com.obbetix.util.Networking;

import au.com.obbetix.util.ByteBuffer;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;

public abstract class Client {
	protected static Logger log = Logger.getLogger(Client.class);

	protected final static int MIN_PORT_NUMBER = 0;
	protected final static int defaultTimeOut = 20000;
	protected final static int MAX_PORT_NUMBER = 65535;

	/**
	 * These are the keys under which bufferContainsMessage reports a found frame's start index and
	 * total length into the caller's map.
	 */
	protected final static String lengthKey = "length";
	protected final static String startPositionKey = "start";

	protected int timeout;
	protected int serverPort;

	protected byte[] endDelimiter;
	protected byte[] startDelimiter;

	public void setTimeout(int timeout) {
		Validate.isTrue(timeout > 0, "Timeout must be greater than 0", timeout);
		this.timeout = timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public abstract void sendMessage(byte[] message) throws IOException;
	public abstract byte[] sendMessageAndWait(byte[] message) throws IOException;
	public abstract void disconnect();
	public abstract void close();
	public abstract boolean isConnected();
	public abstract boolean isClosed();
	
	/**
	 * Finds the first start delimiter, then the first end delimiter after it, and on success
	 * stores the start and a length that covers both delimiters. For example, with "<start>" (7
	 * bytes) at 0 and "<end>" (5 bytes) at 10, the length is 10 - 0 + 5 = 15. The map is left
	 * untouched when either delimiter is missing.
	 */
	protected boolean bufferContainsMessage(ByteBuffer masByteBuffer, Map messageDetails) {
		int startIndex = masByteBuffer.indexOf(startDelimiter);
		int endIndex = -1;

		if (startIndex != -1) {
			// Searching only past the start delimiter stops an end delimiter that overlaps it from
			// matching.
			endIndex = masByteBuffer.indexOf(endDelimiter, startIndex + startDelimiter.length);
		}

		if (startIndex != -1 && endIndex != -1) {
			messageDetails.put(startPositionKey, startIndex);
			messageDetails.put(lengthKey, endIndex - startIndex + endDelimiter.length);
			return true;
		}

		return false;
	}
	
	/**
	 * A null or empty delimiter falls back to the "<start>" or "<end>" bytes in the platform
	 * default charset.
	 */
	protected void setDelimiters(byte[] startDelimiter, byte[] endDelimiter){
		if (startDelimiter != null && startDelimiter.length > 0) {
			this.startDelimiter = startDelimiter;
		} else {
			this.startDelimiter = "<start>".getBytes();
		}

		if (endDelimiter != null && endDelimiter.length > 0) {
			this.endDelimiter = endDelimiter;
		} else {
			this.endDelimiter = "<end>".getBytes();
		}
	}
	
	protected byte[] addStartEndDelimiters(byte[] message) throws IOException{
		ByteBuffer byteBuffer = new ByteBuffer();
		byteBuffer.append(startDelimiter);
		byteBuffer.append(message);
		byteBuffer.append(endDelimiter);
		
		return byteBuffer.getBytes();
	}
	
	/**
	 * Strips by length only, dropping as many leading bytes as the start delimiter has and as many
	 * trailing bytes as the end delimiter has, without checking their contents. A message no
	 * longer than both delimiters together, such as an empty frame, is returned unchanged.
	 */
	protected byte[] removeStartEndDelimiters(byte[] message){
		if (message.length <= startDelimiter.length + endDelimiter.length){
			return message;
		}
		
	    int messageLength = message.length - (startDelimiter.length + endDelimiter.length);
	    byte[] byteBuffer = new byte[messageLength];
	    System.arraycopy(message, startDelimiter.length, byteBuffer, 0, messageLength);
	    
		return byteBuffer;
	}
}
