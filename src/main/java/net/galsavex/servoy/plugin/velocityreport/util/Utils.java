/*
 * Static helpers the plug-in shares: blank checks, file unwrapping, and value conversion in both
 * directions between Rhino script values and serializable Java values. From script to Java,
 * getSerializableMapFromScriptable walks an object's ids and converts each value recursively with
 * toSerializable. From Java to script, createScriptableFromMap and toJS enter a Rhino Context and
 * exit it in finally. They use the caller's scope inside a script call, or else one shared
 * standard scope. makeObject and convert apply declared type names, trimmed and lower-cased.
 */
package net.galsavex.servoy.plugin.velocityreport.util;

import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.plugins.IClientPluginAccess;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsavex.plugin.velocityreport.org.json.JSONArray;
import net.galsavex.plugin.velocityreport.org.json.JSONObject;
import net.galsavex.plugin.velocityreport.org.json.XML;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

/**
 * Helpers of the Velocity plug-in: empty checks, files, and values between scripts, Java and the
 * types a service declares.
 */
public class Utils {

	/**
	 * Created lazily, once, under the class lock; after that it is shared by every caller outside
	 * a script call.
	 */
	private static Scriptable standardScope;

	public static boolean isEmpty(String s) {
		// Text that is only whitespace counts as empty, so "  " is empty.
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	public static boolean isNotEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	public static Object wrapIntoJSFile(File file, IClientPluginAccess app) {
		return new JSFile(file);
	}

	/**
	 * A File, a JSFile, a script-wrapped one of them or a path; null for anything else.
	 */
	public static File unwrapFile(Object o) {
		// Unwrapping first lets a script-wrapped JSFile or File match the checks below.
		if (o instanceof Wrapper) {
			o = ((Wrapper) o).unwrap();
		}
		if (o instanceof JSFile) {
			return ((JSFile) o).getFile();
		}
		if (o instanceof File) {
			return (File) o;
		}
		// Non-blank text is taken as a path without checking that the file exists.
		if (o instanceof CharSequence && isNotEmpty(o.toString())) {
			return new File(o.toString());
		}
		return null;
	}

	public static Scriptable createScriptableFromMap(Map<String, ? extends Object> map) {
		return createScriptableFromMap(map, false);
	}

	/**
	 * A script object with the map's entries; deep turns nested maps and lists into script objects
	 * and arrays too. Dates become script dates.
	 */
	public static Scriptable createScriptableFromMap(Map<String, ? extends Object> map, boolean deep) {
		// Context.enter binds a context to the current thread; each enter is matched by the exit
		// in finally.
		Context cx = Context.enter();
		try {
			Scriptable scope = getScope(cx);
			Scriptable s = cx.newObject(scope);
			if (map != null) {
				for (Map.Entry<String, ? extends Object> e : map.entrySet()) {
					ScriptableObject.putProperty(s, e.getKey(), toJS(cx, scope, e.getValue(), deep));
				}
			}
			return s;
		} finally {
			Context.exit();
		}
	}

	private static Scriptable getScope(Context cx) {
		// Inside a running script call, new objects use that call's top scope and so get its
		// prototypes.
		if (ScriptRuntime.hasTopCall(cx)) {
			return ScriptRuntime.getTopCallScope(cx);
		}
		synchronized (Utils.class) {
			if (standardScope == null) {
				standardScope = cx.initStandardObjects();
			}
			return standardScope;
		}
	}

	@SuppressWarnings("unchecked")
	private static Object toJS(Context cx, Scriptable scope, Object value, boolean deep) {
		// JSON null becomes script null.
		if (value == null || value == org.json.JSONObject.NULL) {
			return null;
		}
		// JSON objects and arrays are turned into maps and lists first, so the branches below
		// handle them.
		if (value instanceof org.json.JSONObject) {
			value = ((org.json.JSONObject) value).toMap();
		} else if (value instanceof org.json.JSONArray) {
			value = ((org.json.JSONArray) value).toList();
		}
		if (value instanceof Date) {
			// Script dates are built from epoch milliseconds.
			return cx.newObject(scope, "Date", new Object[] { Double.valueOf(((Date) value).getTime()) });
		}
		// Integers and Doubles pass through unchanged; other numbers, such as Long or BigDecimal,
		// become doubles, so 5L becomes 5.0.
		if (value instanceof Number && !(value instanceof Integer || value instanceof Double)) {
			return Double.valueOf(((Number) value).doubleValue());
		}
		// Without deep, maps and lists are returned unchanged as Java objects.
		if (deep && value instanceof Map) {
			Scriptable s = cx.newObject(scope);
			for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) {
				ScriptableObject.putProperty(s, String.valueOf(e.getKey()), toJS(cx, scope, e.getValue(), deep));
			}
			return s;
		}
		if (deep && (value instanceof List || value instanceof Object[])) {
			// An Object array is viewed as a list so that one loop converts both kinds.
			List<Object> list = value instanceof List ? (List<Object>) value : java.util.Arrays.asList((Object[]) value);
			Object[] items = new Object[list.size()];
			for (int i = 0; i < items.length; i++) {
				items[i] = toJS(cx, scope, list.get(i), deep);
			}
			return cx.newArray(scope, items);
		}
		return value;
	}

	/**
	 * The script object's values as Java values (arrays as lists, objects as maps); when the service
	 * declares parameters, only those are kept.
	 */
	public static HashMap<String, Serializable> getSerializableMapFromScriptable(Scriptable s, IClientPluginAccess app, Map<String, Serializable> declared) {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		if (s != null) {
			for (Object id : s.getIds()) {
				String key = String.valueOf(id);
				// With declared parameters, undeclared keys are skipped; a null or empty
				// declaration keeps every key.
				if (isNotEmpty(declared) && !declared.containsKey(key)) {
					continue;
				}
				map.put(key, toSerializable(ScriptableObject.getProperty(s, key)));
			}
		}
		return map;
	}

	private static Serializable toSerializable(Object value) {
		// undefined and missing properties become null.
		if (value == null || value == Undefined.instance || value == Scriptable.NOT_FOUND) {
			return null;
		}
		if (value instanceof Wrapper) {
			value = ((Wrapper) value).unwrap();
		}
		if (value instanceof JSFile) {
			return ((JSFile) value).getFile();
		}
		// Arrays are tested before Scriptable, since a NativeArray is Scriptable too and would
		// otherwise become a map keyed by index.
		if (value instanceof NativeArray) {
			ArrayList<Serializable> list = new ArrayList<Serializable>();
			for (Object o : ((NativeArray) value).toArray()) {
				list.add(toSerializable(o));
			}
			return list;
		}
		// Dates are also tested before the generic Scriptable case, for the same reason.
		if (value instanceof Scriptable && "Date".equals(((Scriptable) value).getClassName())) {
			return (Date) Context.jsToJava(value, Date.class);
		}
		if (value instanceof Scriptable) {
			// Nested objects are converted recursively, with no declaration filter.
			return getSerializableMapFromScriptable((Scriptable) value, null, null);
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Serializable) {
			return (Serializable) value;
		}
		// A value that is not serializable is kept as its string form.
		return String.valueOf(value);
	}

	/**
	 * Converts a value to a declared type: exception, string, number, integer, boolean, date, json
	 * or xml (a script object), bytes. Other types leave the value as it is.
	 */
	@SuppressWarnings("unchecked")
	public static Object makeObject(Object value, String type, IClientPluginAccess app) throws Exception {
		if (value == null || value == org.json.JSONObject.NULL) {
			return null;
		}
		// A null type becomes "", which matches no name below, so convert returns the value
		// unchanged.
		String t = type == null ? "" : type.trim().toLowerCase();
		if ("exception".equals(t)) {
			// A Throwable gives its toString, which is the class name and message.
			return value instanceof Throwable ? value.toString() : String.valueOf(value);
		}
		if ("json".equals(t) || "xml".equals(t)) {
			if (value instanceof CharSequence) {
				String text = value.toString().trim();
				// Text is sniffed by its first character, as in invokeService: "<" for XML, "["
				// for an array, anything else for an object.
				if (text.startsWith("<")) {
					value = XML.toJSONObject(text);
				} else if (text.startsWith("[")) {
					value = new JSONArray(text);
				} else {
					value = new JSONObject(text);
				}
			}
			if (value instanceof Map) {
				return createScriptableFromMap((Map<String, Object>) value, true);
			}
			if (value instanceof org.json.JSONObject) {
				return createScriptableFromMap(((org.json.JSONObject) value).toMap(), true);
			}
			// Arrays and any other values go through toJS with deep set.
			Context cx = Context.enter();
			try {
				return toJS(cx, getScope(cx), value, true);
			} finally {
				Context.exit();
			}
		}
		if ("bytes".equals(t) || "binary".equals(t)) {
			// Text becomes its UTF-8 bytes.
			return value instanceof byte[] ? value : value.toString().getBytes(StandardCharsets.UTF_8);
		}
		return convert(value, t);
	}

	/**
	 * Converts a value to string, number, integer, boolean or date; other types leave it as it is.
	 */
	public static Serializable convert(Object value, String type) {
		if (value == null) {
			return null;
		}
		String t = type == null ? "" : type.trim().toLowerCase();
		if ("string".equals(t) || "text".equals(t)) {
			// Numbers go through stripZero, so 4.0 gives "4".
			return value instanceof Number ? stripZero((Number) value) : String.valueOf(value);
		}
		if ("number".equals(t)) {
			// Other values are parsed as text; "abc" throws NumberFormatException, which
			// checkParams wraps.
			return value instanceof Number ? Double.valueOf(((Number) value).doubleValue()) : Double.valueOf(value.toString().trim());
		}
		if ("integer".equals(t)) {
			// Text passes through BigDecimal and is truncated: "2.9" gives 2 and "1e3" gives 1000.
			return value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(new BigDecimal(value.toString().trim()).longValue());
		}
		if ("boolean".equals(t)) {
			// Values that are not Boolean go through Servoy's getAsBoolean.
			return value instanceof Boolean ? (Boolean) value : Boolean.valueOf(com.servoy.j2db.util.Utils.getAsBoolean(value));
		}
		if ("date".equals(t)) {
			if (value instanceof Date) {
				return (Date) value;
			}
			if (value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			String s = value.toString().trim();
			try {
				// The text is tried first as an instant ending in Z, then with an offset such as
				// +02:00. If both parses fail, the second exception propagates.
				return Date.from(Instant.parse(s));
			} catch (Exception ex) {
				return Date.from(OffsetDateTime.parse(s).toInstant());
			}
		}
		return value instanceof Serializable ? (Serializable) value : String.valueOf(value);
	}

	private static String stripZero(Number n) {
		double d = n.doubleValue();
		// 3.0 gives "3" and 2.5 gives "2.5". Infinity is kept as "Infinity", and NaN never equals
		// its rint, so it stays "NaN".
		return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(n);
	}
}
