/*
 * Signals a server error carrying the fixed error code "lowe-than-min-supported-server-version".
 */
package de.fentaro.gwx4.provider.exceptions;

public class LowerThanMinSupportedServerVersionException extends ServerException {
	public LowerThanMinSupportedServerVersionException() {
		super("lowe-than-min-supported-server-version");
	}
}
