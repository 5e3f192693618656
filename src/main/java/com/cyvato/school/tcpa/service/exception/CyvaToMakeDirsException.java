/*
 * Checked exception with no cause. getMsg returns a fixed text about failing to create
 * directories.
 */
package com.cyvato.school.tcpa.service.exception;

public class CyvaToMakeDirsException extends Exception {
	private static final long serialVersionUID = 1816269036623357482L;
	private String msg = "Download Make Dirs Failed!";

	public String getMsg() {
		return this.msg;
	}
}
