/*
 * Checked exception for a book that cannot be read, with an optional message.
 */
package tw.com.ralvotra.utility;

public class RenberioException extends Exception {
	public RenberioException() {
		super();
	}

	public RenberioException(String message) {
		super(message);
	}
}
