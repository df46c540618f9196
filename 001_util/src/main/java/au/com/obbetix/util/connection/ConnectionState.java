/*
 * The outcome of a connection check, each value carrying a readable description.
 */
package au.com.obbetix.util.connection;

public enum ConnectionState {

	AVAILABLE("Available"),
	UNAVAILABLE("Unavailable"),
	UNKNOWN("Connection State is Unknown");
	
	String description;
	
	private ConnectionState(String description) {
		this.description = description;
	}
	
	public String description() {
		return this.description;
	}
}
