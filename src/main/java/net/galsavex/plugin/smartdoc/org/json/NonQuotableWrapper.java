package net.galsavex.plugin.smartdoc.org.json;

/**
 * Wraps a string that is emitted as is through toJSONString, rather than as a quoted JSON string.
 */
public class NonQuotableWrapper extends WrapperBase implements JSONString {
    private final String value;

    /**
     * Constructor of wrapper for strings that must not be quotes
     *
     * @param value the string value
     */
    public NonQuotableWrapper(String value) {
        this.value = value;
    }

    /*
     * (non-Javadoc)
     * @see net.galsavex.plugin.smartdoc.org.json.IWrappable#toJSON(boolean)
     */
    @Override
    public Object toJSON(boolean quotes) {
        // Ignores the flag and returns itself, so the raw value is used in place of a quoted
        // string.
        return this;
    }

    /**
     * The string value.
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * The json string value.
     */
    public String toJSONString() {
        return value;
    }
}
