package net.galsavex.servoy.plugin.jwt.org.json;

/**
 * Writes JSON text to an Appendable; org.json's JSONWriter does the work (its mode and writer fields are the
 * ones JSONStringer reads).
 */
public class JSONWriter extends org.json.JSONWriter {
	public JSONWriter(Appendable w) {
		super(w);
	}
}
