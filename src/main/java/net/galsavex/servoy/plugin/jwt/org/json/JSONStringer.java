package net.galsavex.servoy.plugin.jwt.org.json;

import java.io.StringWriter;

/**
 * JSONStringer is a JSONWriter that produces a string-encoded JSON text.
 * The texts produced strictly conform to the JSON syntax rules except
 * that no leading or trailing whitespace characters are produced.
 */
public class JSONStringer extends JSONWriter {
    /** 
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
	public JSONStringer() {
		// The writer must stay a StringWriter, because toString casts it back to one to read the
		// buffered text.
		super(new StringWriter());
    }

   /**
     * Return the JSON text. This method is used to obtain the product of the
     * JSONStringer instance. It will return <code>null</code> if there was a
     * problem in the construction of the JSON text (such as the calls to
     * <code>array</code> were not properly balanced with calls to
     * <code>endArray</code>).
     * @return The JSON text.
     */
	public String toString() {
		// Only a writer left in mode 'd' yields text; any other mode, such as an unclosed array or
		// object, returns null.
		return this.mode == 'd' ? ((StringWriter)this.writer).toString() : null;
    }
}
