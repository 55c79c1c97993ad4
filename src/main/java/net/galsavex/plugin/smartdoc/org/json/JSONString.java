package net.galsavex.plugin.smartdoc.org.json;

/**
 * Indicates a class to be invoked for expressing itself as a JSON string.
 *
 */
public interface JSONString {
    /**
     * The <code>toJSONString<code> is invoked on the object and
     * the result is used, instead of the standard
     * <code>JSONStringer<code> algorithm for classes implementing
     * <code>JSONString<code>.
     */
    public String toJSONString();
}
