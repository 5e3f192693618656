/*
 * Checked exception that only wraps the throwable passed to it.
 */
package com.cyvato.school.tcpa.service.exception;

public class ErrorURLException extends Exception {
	private static final long serialVersionUID = -1795195756645291680L;

	public ErrorURLException(Throwable e) {
		super(e);
	}
}
