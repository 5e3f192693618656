/*
 * Checked exception wrapping a lower-level cause. getMsg returns a fixed user-facing text, not the
 * cause's message.
 */
package com.cyvato.school.tcpa.service.exception;

public class CyvaToIOException extends Exception {
	private static final long serialVersionUID = -8309279738474261817L;
	private String msg = "Network Failed!";

	public String getMsg() {
		return this.msg;
	}
	
	public CyvaToIOException(Throwable e) {
    	super(e);
    }
}
