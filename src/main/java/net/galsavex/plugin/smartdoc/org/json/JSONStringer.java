package net.galsavex.plugin.smartdoc.org.json;

import java.io.StringWriter;

/**
 * A JSONStringer is 'a superclass that facilitates the generation of JSON text'.
 *
 */

public class JSONStringer extends JSONWriter {
    /**
     * Make a fresh JSONStringer. It can be used to build one JSON text.
     */
    public JSONStringer() {
        super(new StringWriter());
    }

    /**
     * The string representation of a json string.
     * Will return the written text if the state is 'd', null otherwise
     */
    @Override
    public String toString() {
        // Text is returned only once the mode is 'd'; before that this gives null, even if
        // something was already written.
        return this.mode == 'd' ? this.writer.toString() : null;
    }


}
