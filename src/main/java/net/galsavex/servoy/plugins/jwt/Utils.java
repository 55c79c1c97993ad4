/*
 * Converts Rhino JavaScript values into plain Java structures: script objects become HashMaps
 * keyed by property name, arrays become Lists, script Date objects become java.util.Date, wrapped
 * Java objects are unwrapped and ConsStrings become Strings. The four methods call one another
 * recursively, and each applies the same chain of type checks to every nested value, so nesting of
 * any depth ends up as maps, lists and scalars. getMapFromScriptable is the public entry point.
 */
package net.galsavex.servoy.plugins.jwt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class Utils {
	/**
	 * Returns null, not an empty map, when the input is null, is not a Scriptable, has no ids, or
	 * holds only null values. The map is created lazily on the first non-null value, and keys
	 * whose value is null are left out.
	 */
	public static Map<String, Object> getMapFromScriptable(Object object) throws Exception
    {
    	HashMap<String, Object> parameters = null;
    	if (object != null && object instanceof Scriptable) {
        	Scriptable obj = (Scriptable)object;
			Object[] ids = obj.getIds();
			if (ids != null && ids.length > 0)
			{
				for (Object id : ids)
				{
					String key = id.toString();
					// Integer ids are index properties and must be read through the int overloads
					// of has and get. The string form is still used as the map key, so index 0 is
					// stored under "0".
					if (id instanceof Integer ? obj.has((Integer)id, obj) : obj.has(key, obj))
					{
						Object value = id instanceof Integer ? obj.get((Integer)id, obj) : obj.get(key, obj);
						if (value != null)
						{
							if (parameters == null) parameters = new HashMap<String, Object>();
							// The order of checks matters. Date and NativeArray are both
							// Scriptable, so they must be converted before the generic Scriptable
							// test at 39, which would otherwise turn them into maps.
							if (value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName())) value = Context.jsToJava(value, Date.class);
							if (value instanceof NativeJavaObject) value = unwrapNativeJavaObject(value);
							if (value instanceof NativeArray) value = unwrapNativeArray(value);
							if (value instanceof Scriptable) value = getMapFromScriptable(value);
							if (value instanceof Object[]) value = unwrapObjects((Object[])value);
							if (value instanceof ConsString) value = value.toString();

							parameters.put(key, value);
						}
					}
				}
			}
		}
		return parameters;
    }


	private static Object unwrapNativeJavaObject(Object o) throws Exception
	{
		if (o != null && o instanceof NativeJavaObject)
		{
			// The unwrapped Java object may itself be a script value, array or ConsString, so the
			// same conversion chain is applied to it again.
			o = ((NativeJavaObject)o).unwrap();

			if (o instanceof Scriptable && "Date".equals(((Scriptable)o).getClassName())) o = Context.jsToJava(o, Date.class);
			if (o instanceof NativeJavaObject) o = unwrapNativeJavaObject(o);
			if (o instanceof NativeArray) o = unwrapNativeArray(o);
			if (o instanceof NativeObject) o = getMapFromScriptable(o);
			if (o instanceof Scriptable) o = getMapFromScriptable(o);
			if (o instanceof Object[]) o = unwrapObjects((Object[])o);
			if (o instanceof ConsString) o = o.toString();

		}

		return o;
	}

	/**
	 * A NativeArray is converted element by element in the array returned by toArray and returned
	 * as a fixed-size Arrays.asList view. Any other non-null value is wrapped instead: an Object[]
	 * as a list view without converting its elements, anything else as a one-element list. Null
	 * gives null.
	 */
	private static List<Object> unwrapNativeArray(Object o) throws Exception
	{
		if (o != null)
		{
			if (o instanceof NativeArray)
			{
				Object[] obj = ((NativeArray)o).toArray();
				for (int i = 0; i < obj.length; i++) {
	    			Object value = obj[i];

	    			if (value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName())) value = Context.jsToJava(value, Date.class);
					if (value instanceof NativeJavaObject) value = unwrapNativeJavaObject(value);
					if (value instanceof NativeArray) value = unwrapNativeArray(value);
					if (value instanceof NativeObject) value = getMapFromScriptable(value);
					if (value instanceof Scriptable) value = getMapFromScriptable(value);
					if (value instanceof Object[]) value = unwrapObjects((Object[])value);
					if (value instanceof ConsString) value = value.toString();

	    			obj[i] = value;
	    		}
				return Arrays.asList(obj);
			} else
			{
				if (o instanceof Object[]) return Arrays.asList((Object[])o);
				List<Object> list = new ArrayList<Object>();
				list.add(o);
				return list;
			}
		}
		return null;
	}

	/**
	 * Always returns a new ArrayList, which is empty for null or empty input. Unlike map values,
	 * null elements are kept, so list positions are preserved.
	 */
	private static List<Object> unwrapObjects(Object[] o) throws Exception
	{
		List<Object> liste = new ArrayList<Object>();
		if (o != null && o.length > 0) {
			for (int i = 0; i < o.length; i++) {
    			Object value = o[i];

				if (value instanceof Scriptable && "Date".equals(((Scriptable)value).getClassName())) value = Context.jsToJava(value, Date.class);
    			if (value instanceof NativeJavaObject) value = unwrapNativeJavaObject(value);
    			if (value instanceof NativeArray) value = unwrapNativeArray(value);
    			if (value instanceof NativeObject) value = getMapFromScriptable(value);
    			if (value instanceof Scriptable) value = getMapFromScriptable(value);
    			if (value instanceof Object[]) value = unwrapObjects((Object[])value);
    			if (value instanceof ConsString) value = value.toString();

    			liste.add(value);
    		}
			return liste;
		}
		return liste;
	}
}
