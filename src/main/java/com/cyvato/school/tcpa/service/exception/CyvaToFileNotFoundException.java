package com.cyvato.school.tcpa.service.exception;

/**
 * Subtype of CyvaToIOException, so handlers for that also catch this.
 */
public class CyvaToFileNotFoundException extends CyvaToIOException {

	private static final long serialVersionUID = 3029217089256126100L;

	public CyvaToFileNotFoundException(Throwable e) {
		super(e);
	}
}
