/*
 * Signals a server error carrying the fixed error code "parellel-editing".
 */
package de.fentaro.gwx4.provider.exceptions;

public class ParallelEditingException extends ServerException {
	public ParallelEditingException() {
		super("parellel-editing");
	}
}
