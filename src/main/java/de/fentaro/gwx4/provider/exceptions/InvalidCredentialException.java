/*
 * Signals a server error carrying the fixed error code "invalid-credential".
 */
package de.fentaro.gwx4.provider.exceptions;

public class InvalidCredentialException extends ServerException {
	public InvalidCredentialException() {
		super("invalid-credential");
	}
}
