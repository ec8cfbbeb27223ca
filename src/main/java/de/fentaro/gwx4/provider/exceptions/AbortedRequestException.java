/*
 * Signals a server error carrying the fixed error code "aborted-request".
 */
package de.fentaro.gwx4.provider.exceptions;

public class AbortedRequestException extends ServerException {
	public AbortedRequestException() {
		super("aborted-request");
	}
}
