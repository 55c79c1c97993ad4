/*
 * Presents a map to templates as an object with named properties. Each value read by key is passed
 * through the helper's wrap with this wrapper's format and native-object flags. Keys are sorted by
 * their string form for property listing and value iteration. toJSON turns nested wrappers into
 * JSON recursively.
 */
package net.galsavex.servoy.util.velocity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.galsavex.plugin.velocityreport.org.json.JSONObject;
import net.galsavex.servoy.plugin.velocityreport.IVelocityHelper;

// ------------------------------------------------
// Generic Field Object
// ------------------------------------------------

public class AnyObjectWrapper extends WrapperBase {

	private final Map<Object, Object>	map;
	private final IVelocityHelper		plugin;
	private final boolean				format;
	private Comparator<Object>			comparator;
	private final boolean				wrapNativeObject;

	public AnyObjectWrapper(Map<Object, Object> map, IVelocityHelper plugin, boolean format,
			boolean wrapNativeObject) {

		this.map = map;
		this.plugin = plugin;
		this.format = format;
		this.wrapNativeObject = wrapNativeObject;

		// Nulls sort first; other keys compare by toString, so integer keys 10 and 9 order as "10"
		// before "9".
		comparator = new Comparator<Object>() {

			public int compare(Object o1, Object o2) {

				if (o1 == null && o2 == null) {
					return 0;
				} else if (o1 != null && o2 == null) {
					return 1;
				} else if (o1 == null && o2 != null) {
					return -1;
				} else {
					return o1.toString().compareTo(o2.toString());
				}
			}
		};
	}

	/**
	 * Returns null for a null map, a missing key or a null value. A String or other CharSequence
	 * result goes through plugin.wrap a second time.
	 */
	public Object get(Object key) {

		Object obj = map != null ? map.get(key) : null;
		if (obj != null) {
			Object o = map != null ? plugin.wrap(obj, format, wrapNativeObject) : null;
			if (o != null && (o instanceof String || o instanceof CharSequence)) {
				o = plugin.wrap(o, format, wrapNativeObject);
			}
			return o;
		}
		return null;
	}

	public Object getSize() {

		return getSize("size");
	}

	/**
	 * A value stored under the key takes precedence over the entry count. For {size: 5, a: 1},
	 * getSize() gives the wrapped 5, not 2; only when that key is absent or null does it fall back
	 * to the map size.
	 */
	public Object getSize(String key) {

		Object o = get(key);
		if (o == null) {
			return map != null ? map.size() : 0;
		}
		return o;
	}

	public Object getLength() {

		return getSize("length");
	}

	public Object getCount() {

		return getSize("count");
	}

	public boolean isBlob() {

		return false;
	}

	/**
	 * Sorts a copy of the key set, so removing through the iterator does not change the map.
	 */
	public Iterator<Object> getProperties() {

		List<Object> keys = new ArrayList<Object>(map.keySet());
		Collections.sort(keys, this.comparator);
		return keys.iterator();
	}

	/**
	 * Values come back wrapped through get, in the same sorted key order as getProperties; a null
	 * map yields null rather than an empty iterator.
	 */
	public Iterator<Object> iterator() {

		if (map != null) {
			List<Object> values = new ArrayList<Object>(map.size());
			List<Object> keys = new ArrayList<Object>(map.keySet());
			Collections.sort(keys, this.comparator);
			for (Object key : keys) {
				values.add(get(key));
			}
			return values.iterator();
		}
		return null;
	}

	/**
	 * Null values are kept only when serializeNull is set. The HashMap does not keep key order.
	 */
	@Override
	public Object toJSON(boolean serializeNull, boolean convertDate) {

		Map<Object, Object> jsonMap = new HashMap<Object, Object>();
		if (map != null) {
			for (Object name : map.keySet()) {
				Object o = get(name);
				if (o != null) {
					if (o instanceof WrapperBase) {
						jsonMap.put(name, ((WrapperBase) o).toJSON(serializeNull, convertDate));
					} else {
						jsonMap.put(name, o);
					}
				} else if (serializeNull) {
					jsonMap.put(name, o);
				}
			}
		}
		return new JSONObject(jsonMap, convertDate);
	}

	/**
	 * Keys follow the map's own order here, not the sorted order, and values are shown as returned
	 * by get.
	 */
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer("{");
		if (map != null) {
			List<Object> keys = new ArrayList<Object>(map.keySet());
			Iterator<Object> iterator = keys.iterator();
			while (iterator.hasNext()) {
				Object key = iterator.next();
				buffer.append(key);
				buffer.append(": ");
				buffer.append(get(key));
				if (iterator.hasNext()) {
					buffer.append(", ");
				}
			}
		}
		buffer.append("}");
		return buffer.toString();
	}
}
