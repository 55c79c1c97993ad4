package net.galsavex.plugin.velocityreport.org.json;

/**
 * Turns XML text into JSON with org.json's XML.
 */
public class XML {

	public static JSONObject toJSONObject(String xml) throws JSONException {
		try {
			return new JSONObject(org.json.XML.toJSONObject(xml).toString());
		} catch (org.json.JSONException ex) {
			throw new JSONException(ex.getMessage(), ex);
		}
	}
}
