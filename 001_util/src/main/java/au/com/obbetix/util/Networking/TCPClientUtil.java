package au.com.obbetix.util.Networking;

import au.com.obbetix.util.ByteBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.Validate;

/**
 * This class handles the connection with the server-socket, as well as the sending and receiving of data. 
 */
public abstract class TCPClientUtil extends Client {
	private final static String IPADDRESS_PATTERN = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
		"([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
	
	private Pattern pattern;
	private Matcher matcher;
	
	private String serverAddress;
	private InputStream inputStream;
	private OutputStream outputStream;
	private Socket clientSocket = null; 
	/** Bytes read past the last message, kept for the next wait. */
	private ByteBuffer messageBuffer = new ByteBuffer();

	/**
	 * This Constructor calls the other constructor with an empty StartDelimiter and EndDelimiter and a <code>timeout</code> of 20000.
	 * 
	 * @param <code>serverAddress</code> IPv4 address of the server.
	 * @param <code>serverPort</code> Port number of the server.
	 */
	protected TCPClientUtil(String serverAddress, int serverPort) {
		this(serverAddress, serverPort, null, null, defaultTimeOut);
	}
	
	/**
	 * This Constructor calls the other constructor with a <code>timeout</code> of 20000.
	 * 
	 * @param <code>serverAddress</code> IPv4 address of the server.
	 * @param <code>serverPort</code> Port number of the server.
	 * @param <code>startDelimiter</code> Start of the data-packet.
	 * @param <code>endDelimiter</code> End of the data-packet.
	 */
	protected TCPClientUtil(String serverAddress, int serverPort, byte[] startDelimiter, byte[] endDelimiter){
		this(serverAddress, serverPort, startDelimiter, endDelimiter, defaultTimeOut);
	}
	
	/**
	 * Creates a Client with the specified start and end delimiters of the data-packet.
	 * 
	 * @param <code>serverAddress</code> IPv4 address of the server.
	 * @param <code>serverPort</code> Port number of the server.
	 * @param <code>startDelimiter</code> Start of the data-packet.
	 * @param <code>endDelimiter</code> End of the data-packet.
	 * @param <code>timeout</code> Number of milliseconds to wait for a response from the server.
	 */
	protected TCPClientUtil(String serverAddress, int serverPort, byte[] startDelimiter, byte[] endDelimiter, int timeout) {
		Validate.notEmpty(serverAddress, "The server address must be a valid string, it cannot be null or empty.");
		Validate.isTrue(serverPort > 0 && serverPort <= MAX_PORT_NUMBER, "Port number invalid (either greater than MinPort or less than MaxPort)");
		
		this.timeout = timeout;
		this.serverPort = serverPort;
		this.serverAddress = serverAddress.trim();
		this.pattern = Pattern.compile(IPADDRESS_PATTERN);
		
		setDelimiters(startDelimiter, endDelimiter);
	}

	/**
	 * Establishes the connection to the server defined in the constructor.
	 * 
	 * <p>After creating the object of a Client, to establish the communication with the server the method <code>connect</code> needs to be called. 
	 * The method throws an UnknownHostException if the IP of the server is not valid.
	 * The Start and End Delimiters are strings which define the start and end of a message.
	 * 
	 * @throws UnknownHostException 
	 * @throws IOException
	 */
	
	public void connect() throws UnknownHostException, IOException{
		if (!validate(this.serverAddress)){
			throw new UnknownHostException(); 
		} 
		
		InetAddress inetAddress = InetAddress.getByName(this.serverAddress);
		clientSocket = new Socket(inetAddress, this.serverPort);

		if (clientSocket != null && clientSocket.isConnected() && clientSocket.isBound()){
			clientSocket.setSoTimeout(this.timeout);
			inputStream = clientSocket.getInputStream();
			outputStream = clientSocket.getOutputStream();
		}
	}
	
	/**
	 * Sends a message to the server.
	 * 
	 * <p>After the connection with a server has been established, the Client is ready to send data.
	 * The data is sent to the server who is responsible to read the delimiters ({@link #connect()}) to identify the
	 * initial point and the ending point of the data message.
	 * 
	 * @param message
	 * @throws IOException
	 */
	@Override
	public void sendMessage (byte[] message) throws IOException {
		Validate.notNull(message, "The message should not be null.");
		Validate.notNull(clientSocket, "The client should connect to the server before send data.");
		
		if (outputStream == null){
			clientSocket.getOutputStream();
		}
		
		byte[] data = addStartEndDelimiters(message);
		outputStream.write(data, 0, data.length);
		outputStream.flush();
	}
	
	/**
	 * Sends a message to the server and waits for a reply.
	 * 
	 * <p>This method is synchronous, sends a message to the server and waits for a reply, while the timeout is not reached.
	 * The data is sent to the server who is responsible to read the delimiters ({@link #connect()}) to identify the
	 * initial point and the ending point of the data message.
	 * 
	 * @param message
	 * @throws IOException
	 */
	@Override
	public byte[] sendMessageAndWait(byte[] message) throws IOException{
		Validate.notNull(message, "The message should not be null.");
		Validate.notNull(clientSocket, "The client should connect to the server before send data.");
		
		if (outputStream == null){
			clientSocket.getOutputStream();
		}
		
		byte[] data = addStartEndDelimiters(message);
		outputStream.write(data, 0, data.length);
		outputStream.flush();
		
		return this.getServerMessage();
	}
	
	@Override
	public void disconnect(){
		close();    	    	
		clientSocket = null;
		inputStream = null;
		outputStream = null;
		messageBuffer.reset();
	}
	
	@Override
	public void close(){
		if (clientSocket != null){
			try{
				clientSocket.close();
			} catch (Exception exception){
				// A failure to close is only logged
				log.debug(exception.getMessage());
			}
		}
	}

	@Override
	public boolean isConnected(){
		return (clientSocket != null ? clientSocket.isConnected() : false);
	}
	
	@Override
	public boolean isClosed(){
		return (clientSocket == null ? true : clientSocket.isClosed());
	}
	
    private byte[] getServerMessage() throws IOException{

    	int readBytes = 0;
    	byte[] response = null;
    	
    	if (clientSocket != null && clientSocket.isConnected() && clientSocket.isBound()){
    		long initTime = System.currentTimeMillis();

    		do{    		
    			int responseBufferLength = inputStream.available();
    			// Bytes kept from an earlier read are looked at even when nothing new has come.
    			if (responseBufferLength > 0 || messageBuffer.length() > 0){
    				byte[] responseMessage = new byte[responseBufferLength];
    				readBytes = inputStream.read(responseMessage, 0, responseBufferLength);
    				if(readBytes >= 0){
    					messageBuffer.append(responseMessage);
    					Map messageDetails = new HashMap();
    					boolean isMessageFound = bufferContainsMessage(messageBuffer, messageDetails);
    					
    					if (isMessageFound) {
    						int start = Integer.parseInt(messageDetails.get(startPositionKey).toString());
    						int length = Integer.parseInt(messageDetails.get(lengthKey).toString());

    						response = messageBuffer.getBytes(start, length);
    						messageBuffer.remove(start, length);
    						response = removeStartEndDelimiters(response);
    						
    						if (isResponse(response)){
    							return response;
    						} else {
    							processServerMessage(response);
    							response = null;
    						}
    					}    					
    				}
    			}    			
    		} while(response == null && (System.currentTimeMillis() - initTime) < timeout);

    	}

    	return response;
    }
    
    protected boolean isResponse(byte[] responseMessage){
    	return true;
    }
    
    protected void processServerMessage(byte[] message) throws IOException{
		sendMessage(message);
    }
	
    private boolean validate(final String ip){		  
		  matcher = pattern.matcher(ip);
		  return matcher.matches();    	    
    }
}
