/*
 * IOException with no message or cause, so ordinary IOException handlers catch it.
 */
package com.cyvato.school.tcpa.service.exception;

import java.io.IOException;

public class CyvaToInterruptException extends IOException {
	private static final long serialVersionUID = 119873604309513604L;

	public CyvaToInterruptException() {
		super();
	}
}
