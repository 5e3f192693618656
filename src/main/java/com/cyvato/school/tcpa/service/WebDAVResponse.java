package com.cyvato.school.tcpa.service;

/**
 * The reply to one WebDAV request, as WebDavManipulate.processResponse builds it: the status code
 * ("-1" when there was no response), the status text and the body. Only the body is read back.
 */
public class WebDAVResponse {
	private final String response;

	public WebDAVResponse(String code, String statusText, String response) {
		this.response = response;
	}

	public String getResponse() {
		return response;
	}
}
