/*
 * Checked exception whose three constructors simply forward a message, a cause, or both, to
 * Exception unchanged.
 */
package net.sylaria.common.exception;

public class TemplateInitException extends Exception {

	private static final long serialVersionUID = 1L;

	public TemplateInitException(String message) {
		super(message);
	}

	public TemplateInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public TemplateInitException(Throwable cause) {
		super(cause);
	}

}
