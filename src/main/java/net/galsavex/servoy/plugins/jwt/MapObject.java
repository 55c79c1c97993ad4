/*
 * Provides a Rhino script object that reports its class name as "Object". Its text form is a
 * brace-wrapped key:value list with no quoting.
 */
package net.galsavex.servoy.plugins.jwt;

import org.mozilla.javascript.ScriptableObject;

public class MapObject extends ScriptableObject { 
	private static final long serialVersionUID = 1L;

	@Override
    public String getClassName() { 
        return "Object"; 
    }
	
	/**
	 * Each id becomes key:value, joined by commas. For ids a→1 and 0→"x" the result is {a:1,0:x},
	 * and a null value leaves just "key:".
	 */
	@Override
    public String toString() { 
        StringBuffer buffer = new StringBuffer();
        buffer.append('{'); 
        Object[] ids = this.getIds();
        if (ids != null && ids.length > 0) {
        	boolean first = true;
        	for (Object id : ids) {
        		if (!first) {
        			buffer.append(',');
        			first = false;	
        		} else {
        			first = false;	
                }
        		String key = id.toString();
        		buffer.append(key);
        		buffer.append(':');
        		// Integer ids must be read with the indexed get, because Rhino keeps indexed
        		// properties apart from named ones.
        		Object value = id instanceof Integer ? this.get((Integer)id, this) : this.get(key, this);
                if (value != null) {
                	buffer.append(value.toString());
                }
        	}
        }
        buffer.append('}');
        
        return buffer.toString();
    }
}
