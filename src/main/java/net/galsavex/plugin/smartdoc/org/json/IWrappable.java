package net.galsavex.plugin.smartdoc.org.json;

/**
 * Implemented by values that supply their own JSON form through toJSON.
 */
public interface IWrappable {
    /**
     * Converts a given object to a JSON object
     *
     * @param quotes the JSONStringer properties
     * @return the JSON object
     */
    public Object toJSON(boolean quotes);

}
