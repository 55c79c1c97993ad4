package net.galsavex.plugin.velocityreport.org.json;

/**
 * A JSON or XML text that cannot be read.
 */
public class JSONException extends org.json.JSONException {

	private static final long serialVersionUID = 1L;

	public JSONException(String message, Throwable cause) {
		super(message, cause);
	}
}
