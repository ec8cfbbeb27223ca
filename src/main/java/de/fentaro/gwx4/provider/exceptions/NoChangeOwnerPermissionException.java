/*
 * Signals a server error carrying the fixed error code "no-change-owner-permission".
 */
package de.fentaro.gwx4.provider.exceptions;

public class NoChangeOwnerPermissionException extends ServerException {
	public NoChangeOwnerPermissionException() {
		super("no-change-owner-permission");
	}
}
