/*
 * Presents an array to templates as an indexable, iterable list. Each element is passed through
 * the helper's wrap once, when the wrapper is built. Index lookups honour the helper's one- or
 * zero-based setting. A non-numeric key is forwarded to the wrapper of the first element, and
 * toJSON converts nested wrappers and arrays recursively.
 */
package net.galsavex.servoy.util.velocity;

import com.servoy.j2db.util.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.galsavex.plugin.velocityreport.org.json.JSONArray;
import net.galsavex.servoy.plugin.velocityreport.IVelocityHelper;

import org.apache.commons.lang.StringUtils;
import org.mozilla.javascript.NativeArray;

//------------------------------------------------
//Generic Array Object
//------------------------------------------------

public class ArrayWrapper extends WrapperBase {
	
	/**
	 * Stays null for null input, for a non-array object, or for an empty Object[] given to the
	 * array constructor; the size methods then report 0.
	 */
	private List<Object> list;
	private final IVelocityHelper plugin;
    private final boolean format;
    private final boolean wrapNativeObject;
	
    /**
     * The cast to Object picks the Object constructor, so the unwrapped value goes through its
     * NativeArray and array checks.
     */
    public ArrayWrapper(NativeArray ar, IVelocityHelper plugin, boolean format, boolean wrapNativeObject) {

		this((Object)ar.unwrap(),plugin,format,wrapNativeObject);
    }

	/**
	 * An empty array leaves list null here, while the Object constructor builds an empty list for
	 * the same input.
	 */
	public ArrayWrapper(Object[] o, IVelocityHelper plugin, boolean format, boolean wrapNativeObject) {

		this.plugin = plugin;
		this.format = format;
		this.wrapNativeObject = wrapNativeObject;
		if (o != null) {
			if (o.length > 0) {
				list = new ArrayList<Object>(o.length);
				for (int i = 0; i < o.length; i++) {
					list.add(plugin.wrap(o[i], format, wrapNativeObject));
				}
			}
		}
	} 	
	
	public ArrayWrapper(Object o, IVelocityHelper plugin, boolean format, boolean wrapNativeObject) {

		this.plugin = plugin;
		this.format = format;
		this.wrapNativeObject = wrapNativeObject;
		if (o != null) {
			if (o instanceof NativeArray) {
				o = ((NativeArray)o).toArray();
			}
			if (o instanceof Object[]) {
				Object[] obj = (Object[])o;
				list = new ArrayList<Object>(obj.length);
				for (int i = 0; i < obj.length; i++) {
					list.add(plugin.wrap(obj[i], format, wrapNativeObject));
				}				
			} else {
				// Any value that is not an Object[] is only logged by class name, and the wrapper
				// stays empty.
				Debug.error(o.getClass().getName());
			}
		}
	} 	

	/**
	 * When one-based, key 1 reads element 0. For a three-element list, keys 1 to 3 are valid and 0
	 * or 4 return null rather than throwing.
	 */
	public Object get(int key) {

		Object o = null;
		int base = plugin.isOneBased() ? 1 : 0;
		if (list != null && list.size() > 0
			&& key - base >= 0 && key - base < list.size()) {
				o = list.get(key - base);
		}
		return o;
	}

	/**
	 * A numeric key is an index. An empty key is sent down the same path as a non-number, and a
	 * null key returns null.
	 */
	public Object get(String key) {
		
		if (key != null) {
			try {
			    if (!StringUtils.isNotEmpty(key)) {
			    	throw new NumberFormatException("Not a number");
			    }
			    return get(Integer.parseInt(key));
			} catch (NumberFormatException ignore) {}
			
			if (list == null || list.isEmpty()) {
				return null;
			}

			// try to map to underlying objects
			Object o = plugin.wrap(list.get(0), format, wrapNativeObject);
			if (o instanceof FoundSetWrapper) {
				return ((FoundSetWrapper)o).get(key);
			} else if (o instanceof DataSetWrapper) {
				return ((DataSetWrapper)o).get(key);
			} else if (o instanceof RecordWrapper) {
				return ((RecordWrapper)o).get(key);		
			} else if (o instanceof ScriptableWrapper) {
				return ((ScriptableWrapper)o).get(key);							
			}
		}
		return null;
	}

	public int getSize() {

		return list != null ? list.size() : 0;
	}

	public int getCount() {

		return getSize();
	}

	public int getLength() {

		return getSize();
	}

	public boolean isBlob() {

		return false;
	}

	public Iterator<Object> iterator() {

		if (list != null) {
			return list.iterator();
		}
		return null;
	}

	/**
	 * Compares against the already wrapped elements.
	 */
	public boolean contains(Object o) {

		return getSize() > 0 ? list.contains(o) : false;
	}

	/**
	 * Nested NativeArray and Java array elements are wrapped in a fresh ArrayWrapper so they
	 * serialize as JSON arrays. A null or empty list gives an empty array.
	 */
	@Override
	public Object toJSON(boolean serializeNull, boolean convertDate) {

		if (list != null && list.size() > 0) {
			List<Object> alist = new ArrayList<Object>(list.size());
			for (int i = 0; i < list.size(); i++) {
				Object o = list.get(i);
				if (o instanceof WrapperBase) {
					alist.add(((WrapperBase) o).toJSON(serializeNull, convertDate));
				} else if (o instanceof NativeArray) {
					ArrayWrapper aw = new ArrayWrapper((NativeArray) o, plugin, this.format, wrapNativeObject);
					alist.add(aw.toJSON(serializeNull, convertDate));
				} else if (o != null && o.getClass().isArray()) {
					ArrayWrapper aw = new ArrayWrapper((Object[]) o, plugin, this.format, wrapNativeObject);
					alist.add(aw.toJSON(serializeNull, convertDate));
				} else {
					alist.add(o);
				}
			}			
			return new JSONArray(alist, convertDate);
		}
		return new JSONArray();
	}
	
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer("[");
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				if (i > 0) {
					buffer.append(", ");
				}
				buffer.append(list.get(i));
			}
		}
		buffer.append("]");
		return buffer.toString();
	}
}
