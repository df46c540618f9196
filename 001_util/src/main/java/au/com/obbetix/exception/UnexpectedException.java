package au.com.obbetix.exception;

/**
 * Unchecked exception for failures the caller is not expected to recover from.
 */
public class UnexpectedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UnexpectedException(String message) {
		super(message);
	}

	public UnexpectedException(Throwable cause) {
		super(cause);
	}
}
