/*
 * Signals a server error carrying the fixed error code "no-writing-permission".
 */
package de.fentaro.gwx4.provider.exceptions;

public class NoWritingPermissionException extends ServerException {
	public NoWritingPermissionException() {
		super("no-writing-permission");
	}
}
