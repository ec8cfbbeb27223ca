/*
 * Signals a server error carrying the fixed error code "not-logged-in".
 */
package de.fentaro.gwx4.provider.exceptions;

public class NotLoggedInException extends ServerException {
	public NotLoggedInException() {
		super("not-logged-in");
	}
}
