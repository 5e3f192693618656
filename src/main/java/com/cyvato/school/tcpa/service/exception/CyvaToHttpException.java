/*
 * Network exception for HTTP protocol failures. getMsg returns this class's own fixed text, not
 * the parent's.
 */
package com.cyvato.school.tcpa.service.exception;

public class CyvaToHttpException extends CyvaToIOException {
	private static final long serialVersionUID = -5144791250403619777L;
	private String msg = "HttpProtocol Failed!";

	@Override
	public String getMsg() {
		return this.msg;
	}
	
	public CyvaToHttpException(Throwable e) {
    	super(e);
    }
}
