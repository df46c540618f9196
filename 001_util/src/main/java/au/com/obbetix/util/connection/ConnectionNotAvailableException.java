/*
 * Unchecked exception that always carries both a message and the failure it wraps as its cause.
 */
package au.com.obbetix.util.connection;

public class ConnectionNotAvailableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ConnectionNotAvailableException(String message, Throwable cause) {
		super(message, cause);
	}
}
