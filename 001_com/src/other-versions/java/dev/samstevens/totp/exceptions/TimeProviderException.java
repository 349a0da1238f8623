/*
 * Unchecked exception carrying a message and the underlying cause.
 */
package dev.samstevens.totp.exceptions;

public class TimeProviderException extends RuntimeException {
	public TimeProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
