/*
 * WebDAV resource that logs in with the user and password taken from the URL and sends its
 * requests through the Protocol it is given.
 */
package com.cyvato.school.tcpa.service;

import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.webdav.lib.WebdavResource;

public class HttpsWebdavResource extends WebdavResource {
	public HttpsWebdavResource(HttpURL url, Protocol authhttps) throws Exception {
		super(url);		

		UsernamePasswordCredentials cred = new UsernamePasswordCredentials(url.getUser(), url.getPassword());
		setCredentials(cred);
		// The credentials are also stored in the client state, scoped to the URL's host and port,
		// with its name used as the realm.
		client.getState().setCredentials(new AuthScope(url.getHost(), url.getPort(), url.getName()), cred);
		
		/* 指定連線用的protocol
		 * Parameters:
		 * url.getHost() – the host name of the server
		 * url.getPort() – the port of the server
		 * authhttps – the Protocol object
		 */
		client.getHostConfiguration().setHost(url.getHost(), url.getPort(), authhttps);
	}
}
