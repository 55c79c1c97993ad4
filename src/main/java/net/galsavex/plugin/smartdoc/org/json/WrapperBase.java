package net.galsavex.plugin.smartdoc.org.json;

public abstract class WrapperBase implements IWrappable {
    /**
     * Wraps an object
     * (based on the type of the object to be wrapped).
     *
     * @param quotes the wrapping flag
     * @return The JSON object for the object to be wrapped.
     */
    public abstract Object toJSON(boolean quotes);

    /**
     * Wraps an object with the flag set to false.
     *
     * @return The JSON object for the object to be wrapped.
     */
    public Object toJSON() {
        // Convenience overload that always passes false as the flag.
        return toJSON(false);
    }


}
