/*
 * Checked exception holding a server error code string that subclasses fix and callers read back.
 */
package de.fentaro.gwx4.provider.exceptions;

public class ServerException extends Exception {
	
	private String error_code;

	public ServerException(String error_code) {
		this.error_code = error_code;
	}
	
	public String getErrorCode() {
		return this.error_code;
	}
}
