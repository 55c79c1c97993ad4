package net.galsavex.servoy.plugin.jwt.org.json;

/**
 * A JSON object read from text; org.json's JSONObject does the parsing and the rendering.
 */
public class JSONObject extends org.json.JSONObject {
	public JSONObject(String source) throws JSONException {
		super(source);
	}

	/**
	 * Renders a value as JSON text, with org.json's failure reported as this package's JSONException.
	 */
	public static String valueToString(Object value) throws JSONException {
		try {
			return org.json.JSONObject.valueToString(value);
		} catch (org.json.JSONException ex) {
			throw new JSONException(ex);
		}
	}
}
