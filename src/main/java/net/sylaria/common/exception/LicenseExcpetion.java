/*
 * Checked exception that only adds the three standard message and cause constructors, each passing
 * straight to Exception.
 */
package net.sylaria.common.exception;

public class LicenseExcpetion extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseExcpetion(String message) {
		super(message);
	}

	public LicenseExcpetion(String message, Throwable cause) {
		super(message, cause);
	}

	public LicenseExcpetion(Throwable cause) {
		super(cause);
	}

}
