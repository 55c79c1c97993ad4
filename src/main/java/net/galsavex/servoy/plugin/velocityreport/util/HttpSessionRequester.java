/*
 * Posts a session id as parameter sessionId to the given URL and reads the plain reply that
 * VelocitySessionServlet writes.
 */
package net.galsavex.servoy.plugin.velocityreport.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Asks the server's velocity-session/ endpoint whether a session id is live.
 */
public class HttpSessionRequester {

	private final String url;

	public HttpSessionRequester(String url) {
		this.url = url;
	}

	public boolean checkSession(String sessionID) throws IOException {
		PostMethod post = new PostMethod(url);
		try {
			post.addParameter("sessionId", sessionID);
			int status = new HttpClient().executeMethod(post);
			// Only a 200 status with body "true" counts as live; any other status or body gives
			// false. A failed connection throws an IOException instead.
			return status == HttpStatus.SC_OK && "true".equals(post.getResponseBodyAsString().trim());
		} finally {
			post.releaseConnection();
		}
	}
}
