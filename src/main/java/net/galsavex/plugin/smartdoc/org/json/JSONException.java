package net.galsavex.plugin.smartdoc.org.json;

/**
 * Thrown when a JSON text cannot be read (the org.json exception with this package's name).
 */
public class JSONException extends org.json.JSONException {
    private static final long serialVersionUID = 1L;

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
