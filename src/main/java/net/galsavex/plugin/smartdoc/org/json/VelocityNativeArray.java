/*
 * Presents a list as a HashMap keyed by Integer position, from 0 to size minus one, and reports
 * "Array" as its constructor name through JSConvertedMap.
 */
package net.galsavex.plugin.smartdoc.org.json;

import com.servoy.j2db.scripting.JSConvertedMap;

import java.util.HashMap;
import java.util.List;

public class VelocityNativeArray extends HashMap<Object, Object> implements JSConvertedMap<Object, Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Class constructor
     *
     * @param array the list
     */
    public VelocityNativeArray(List<Object> array) {
        // The initial capacity is the list size; an empty list gives an empty map.
        super(array.size());

        for (int i = 0; i < array.size(); i++) {
            // For example, the list [a, b] becomes {0=a, 1=b}. Keys are Integer objects, so a
            // lookup with a Long key finds nothing.
            put(new Integer(i), array.get(i));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.servoy.j2db.scripting.JSConvertedMap#getConstructorName()
     */
    public String getConstructorName() {
        return "Array";
    }

}
