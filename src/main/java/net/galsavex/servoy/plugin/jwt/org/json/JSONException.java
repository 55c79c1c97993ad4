package net.galsavex.servoy.plugin.jwt.org.json;

/**
 * The JSONException is thrown when a JSON text or value is malformed; org.json's exception does the work.
 */
public class JSONException extends org.json.JSONException {
	private static final long serialVersionUID = 1L;

	public JSONException(Throwable cause) {
		super(cause.getMessage(), cause);
	}
}
