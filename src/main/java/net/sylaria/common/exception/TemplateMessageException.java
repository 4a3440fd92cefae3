/*
 * Checked exception with exactly the standard message, cause and message-plus-cause constructors,
 * each delegating directly to Exception.
 */
package net.sylaria.common.exception;

public class TemplateMessageException extends Exception {

	private static final long serialVersionUID = 1L;

	public TemplateMessageException(String message) {
		super(message);
	}

	public TemplateMessageException(String message, Throwable cause) {
		super(message, cause);
	}

	public TemplateMessageException(Throwable cause) {
		super(cause);
	}

}
