/*
 * Checked exception for a failed render; each constructor passes its optional message and cause
 * straight to Exception.
 */
package net.galsavex.servoy.plugin.velocityreport.util;

public class CantRenderException extends Exception {

    /**
     * A fixed serial version keeps serialized instances readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public CantRenderException() {
        super();
    }

    public CantRenderException(String message, Throwable cause) {
        super(message, cause);
    }

    public CantRenderException(String message) {
        super(message);
    }

    public CantRenderException(Throwable cause) {
        super(cause);
    }

}
