/*
 * Signals a server error carrying the fixed error code "invalid-licence".
 */
package de.fentaro.gwx4.provider.exceptions;

public class InvalidLicenceException extends ServerException {
	public InvalidLicenceException() {
		super("invalid-licence");
	}
}
