/*
 * Builds and runs the GET request for one declared service and returns the raw body; invokeService
 * turns that body into a result map. execute first resolves the URL, then adds the non-null
 * parameters as a UTF-8 form-encoded query, then rejects any status outside 2xx. Dates are sent as
 * UTC text, and other values use convert's string rule.
 */
package net.galsavex.servoy.plugin.velocityreport.util;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.galsavex.servoy.plugin.velocityreport.server.IServiceConfig;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * Calls a declared service over HTTP: a GET of its URL (relative ones against the server URL) with
 * the parameters in the query string.
 */
public class HttpClientRunnable {

	private final String serverURL;
	private final IServiceConfig sc;
	private final Map<String, Serializable> params;

	public HttpClientRunnable(String serverURL, IServiceConfig sc, Map<String, Serializable> params) {
		this.serverURL = serverURL;
		this.sc = sc;
		this.params = params;
	}

	/**
	 * The response body; an answer other than 2xx throws.
	 */
	public byte[] execute() throws IOException {
		String url = sc.getUrl();
		if (Utils.isEmpty(url)) {
			throw new IOException("Service " + sc.getName() + " has no url");
		}
		if (!url.contains("://")) {
			if (Utils.isEmpty(serverURL)) {
				throw new IOException("No server URL for the relative url of service " + sc.getName());
			}
			url = serverURL.replaceAll("/+$", "") + "/" + url.replaceAll("^/+", "");
		}
		GetMethod get = new GetMethod(url);
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			if (params != null) {
				for (Map.Entry<String, Serializable> e : params.entrySet()) {
					// A parameter whose value is null is left out of the query entirely.
					if (e.getValue() != null) {
						pairs.add(new NameValuePair(e.getKey(), toText(e.getValue())));
					}
				}
			}
			if (!pairs.isEmpty()) {
				String query = EncodingUtil.formUrlEncode(pairs.toArray(new NameValuePair[0]), "UTF-8");
				// A query already present in the service url is kept, and the parameters are
				// appended after "&".
				get.setQueryString(Utils.isEmpty(get.getQueryString()) ? query : get.getQueryString() + "&" + query);
			}
			int status = new HttpClient().executeMethod(get);
			if (status < 200 || status >= 300) {
				throw new IOException("Service " + sc.getName() + " answered HTTP " + status);
			}
			// The body is read before finally releases the connection.
			return get.getResponseBody();
		} finally {
			get.releaseConnection();
		}
	}

	private static String toText(Serializable value) {
		if (value instanceof Date) {
			// Dates are formatted as UTC with milliseconds and a trailing Z. A new formatter is
			// made on each call, so none is shared between threads.
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			iso.setTimeZone(TimeZone.getTimeZone("UTC"));
			return iso.format((Date) value);
		}
		// Other values follow convert's string rule, so whole numbers lose their fraction: 3.0 is
		// sent as "3".
		return Utils.convert(value, "string").toString();
	}
}
