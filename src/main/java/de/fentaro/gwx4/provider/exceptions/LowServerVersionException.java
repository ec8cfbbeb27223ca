/*
 * Signals a server error carrying the fixed error code "low-server-version".
 */
package de.fentaro.gwx4.provider.exceptions;

public class LowServerVersionException extends ServerException {
	public LowServerVersionException() {
		super("low-server-version");
	}
}
