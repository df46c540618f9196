package au.com.obbetix.util.Networking;

import au.com.obbetix.util.ByteBuffer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * This class handles the connection with the server-socket, as well as the sending and receiving of UDP data-packets. 
 */
public class UDPClientUtil extends Client{
	private final static int maxResponseLength = 1024;
	private final static String threadName = "MAS_UDP_ResponseMessage";
	private final static String broadcastIpAddress = "255.255.255.255";
	
	private int serverPort;
	private DatagramSocket clientSocket = null;
	private InetAddress broadcastAddress = null;

	public UDPClientUtil(int serverPort, byte[] startDelimiter, byte[] endDelimiter) throws SocketException, UnknownHostException{
		this(serverPort, startDelimiter, endDelimiter, defaultTimeOut);
	}
	
	/**
	 * Creates a Client that sends broadcast data-packets to the given server port.
	 * 
	 * <p><b>POINTS TO NOTE</b>
	 * <ul><li>Clients will send broadcast data-packets.</li></ul>
	 */
	
	public UDPClientUtil(int serverPort, byte[] startDelimiter, byte[] endDelimiter, int timeout) throws SocketException, UnknownHostException {
		Validate.isTrue(serverPort > 0 && serverPort <= MAX_PORT_NUMBER, "Port number invalid (either greater than MinPort or less than MaxPort)");
		
		this.serverPort = serverPort;		
		this.clientSocket = new DatagramSocket(0);
		this.broadcastAddress = InetAddress.getByName(System.getProperty("udp.broadcast.address", broadcastIpAddress));
		this.timeout = timeout;
		this.clientSocket.setSoTimeout(this.timeout);
		
		setDelimiters(startDelimiter, endDelimiter);
	}

	/**
	 * Broadcasts the specified message to the network.
	 * 
	 * <p>This class opens a UDP DataGramSocket on a random available port and sends a broadcast message containing some sort
	 * of data, the clients will receive the broadcast packet.
	 * 
	 * @param message
	 * @throws IOException
	 */
	
	@Override
	public void sendMessage(byte[] message) throws IOException{
		Validate.notNull(message, "The message should not be null.");
		Validate.notNull(clientSocket, "The client socket doesn't created.");
		
		byte[] data = addStartEndDelimiters(message);
		DatagramPacket dataPacket = new DatagramPacket(data, data.length, broadcastAddress, serverPort);	
		clientSocket.send(dataPacket);
	}
	
	/**
	 * Broadcasts the specified message to the network and waits for a reply.
	 * 
	 * <p>This class opens a UDP DataGramSocket on a random available port and sends a broadcast message containing some sort
	 * of data, the clients will receive the broadcast packet.
	 * <p>This method is synchronous, it sends a broadcast message and waits for a reply, while the timeout is not reached.
	 * 
	 * @param message
	 * @return response
	 * @throws IOException
	 */
	
	@Override	
	public byte[] sendMessageAndWait(byte[] message) throws IOException{
		Validate.notNull(message, "The message should not be null.");
		Validate.notNull(clientSocket, "The client socket doesn't created.");
		
		byte[] data = addStartEndDelimiters(message);
		DatagramPacket dataPacket = new DatagramPacket(data, data.length, broadcastAddress, serverPort);	
		clientSocket.send(dataPacket);
		
		return getServerMessage();
	}
	
	@Override
	public void disconnect(){
		close(); 
		clientSocket = null;
		broadcastAddress = null;
	}
	
	@Override
	public void close(){
		try{
			if (clientSocket != null && !clientSocket.isClosed()){
				clientSocket.close();
			}
		} catch (Exception exception){
			// A failure to close is only logged
			log.debug(exception.getMessage());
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
    	byte[] response = new byte[0];
    	
    	if (clientSocket != null && clientSocket.isBound()){
    		byte[] responsePacket = new byte[maxResponseLength];
    		DatagramPacket datagramPacket = new DatagramPacket(responsePacket, responsePacket.length, clientSocket.getLocalAddress(), clientSocket.getLocalPort());
    		long initTime = System.currentTimeMillis();
        	
    		do{    			
                // Each receive may use the whole array, and only the bytes it received are parsed.
                datagramPacket.setLength(responsePacket.length);
                clientSocket.receive(datagramPacket);
                ByteBuffer messageBuffer = new ByteBuffer();
                
                if (datagramPacket.getLength() > 0){
    				messageBuffer.append(Arrays.copyOf(responsePacket, datagramPacket.getLength()));
    				Map messageDetails = new HashMap();
    				boolean isMessageFound = bufferContainsMessage(messageBuffer, messageDetails);
    				
    				if (isMessageFound){
    					int start = Integer.parseInt(messageDetails.get(startPositionKey).toString());
    					int length = Integer.parseInt(messageDetails.get(lengthKey).toString());

    					response = messageBuffer.getBytes(start, length);
    					messageBuffer.remove(start, length);
    					response = removeStartEndDelimiters(response);
    				}
    			}
                
    		} while (response.length == 0 && (System.currentTimeMillis() - initTime) < timeout);
    	}
    	
    	return response;
    }
}
