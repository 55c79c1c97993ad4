/*
 * Turns an exception into three plain strings that can be serialized: its message, its full
 * printed stack trace and, for HTTP response errors, the status code. Everything is captured once
 * in the constructor. The values can then be read through getters, as a String-keyed map, or as a
 * script object built from that map.
 */
package net.galsavex.servoy.plugins.jwt;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;

import org.apache.http.client.HttpResponseException;
import org.mozilla.javascript.Scriptable;

public class ExceptionWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String message;
	private final String stackTrace;
	private final String statusCode;
	
	public ExceptionWrapper(Exception exception) {
		this.message = exception.getMessage();
		this.stackTrace = createStackTrace(exception);
		this.statusCode = createStatusCode(exception);
	}

	public String getMessage() {
		return message;
	}
	
	public String getStackTrace() {
		return stackTrace;
	}
	
	public String getStatusCode() {
		return statusCode;
	}
	
	/**
	 * Prints the exception, including its cause chain, into a StringWriter, so the stack trace is
	 * kept as the same text printStackTrace would write.
	 */
	private String createStackTrace(Exception exception) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		exception.printStackTrace(pw);
		return sw.toString();
	}
	
	/**
	 * Only HttpResponseException carries a status, and it is turned into text, so a 404 becomes
	 * "404". Any other exception gives null.
	 */
	private String createStatusCode(Exception exception) {
		if (exception instanceof HttpResponseException) {
			HttpResponseException responseEx = (HttpResponseException) exception;
			return responseEx.getStatusCode() + "";
		} else {
			return null;
		}
	}
	
	public Scriptable toScriptable() {
		return JwtUtils.createScriptableFromMap(this.toMap());
	}
	
	/**
	 * The map always has the keys message, stackTrace and statusCode, even when a value is null.
	 */
	public HashMap<String, Serializable> toMap() {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		map.put("message", getMessage());
		map.put("stackTrace", getStackTrace());
		map.put("statusCode", getStatusCode());
		return map;
	}
}
