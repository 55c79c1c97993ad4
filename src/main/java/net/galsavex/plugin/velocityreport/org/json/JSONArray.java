/*
 * Parses JSON array text with org.json's JSONArray, adding no behaviour.
 */
package net.galsavex.plugin.velocityreport.org.json;

/**
 * org.json's JSONArray.
 */
public class JSONArray extends org.json.JSONArray {

	/**
	 * Unreadable text fails inside the superclass constructor.
	 */
	public JSONArray(String source) {
		super(source);
	}
}
