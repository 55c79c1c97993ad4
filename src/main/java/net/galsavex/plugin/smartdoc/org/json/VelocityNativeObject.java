/*
 * Copies a map's entries into a HashMap that also implements JSConvertedMap, and reports no
 * constructor name, unlike VelocityNativeArray, which reports "Array".
 */
package net.galsavex.plugin.smartdoc.org.json;

import com.servoy.j2db.scripting.JSConvertedMap;

import java.util.HashMap;
import java.util.Map;

public class VelocityNativeObject extends HashMap<Object, Object> implements JSConvertedMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Class constructor
     *
     * @param map the map
     */
    public VelocityNativeObject(Map<Object, Object> map) {
        super(map.size());
        // Only the entries are copied, so later changes to the source map are not seen here.
        putAll(map);
    }

    /* (non-Javadoc)
     * @see com.servoy.j2db.scripting.JSConvertedMap#getConstructorName()
     */
    public String getConstructorName() {
        return null;
    }

}
