package net.galsavex.servoy.plugins.hl7.utils;

import com.servoy.j2db.util.Utils;

import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.mozilla.javascript.NativeArray;

/**
 * Useful methods for supplied functions and conversions.
 */
public class Helper
{

	/**
	 * Resolved through the class loader as plugin.properties (or a locale variant) in the utils
	 * package.
	 */
	private static final String BUNDLE_NAME = "net/galsavex/servoy/plugins/hl7/utils/plugin"; //$NON-NLS-1$


	/**
	 * Loaded once when the class initializes; if the bundle is missing, Helper fails to load and
	 * every caller fails with it.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);


	private Helper() {
	}


	/**
	 * Retrieve the key in the resource bundle, or !key! if not found.
	 * 
	 * @param key the key name
	 * @return value found in the bundle
	 */
	static public String getString(String key) {
		if (key != null) {
			try {
				return RESOURCE_BUNDLE.getString(key);
			}
			catch (MissingResourceException e) {
			}
		}
		// A missing key yields "!key!" and a null key yields "!null!", so callers never receive
		// null.
		return '!' + key + '!';
	}


	/**
	 * Retrieve a string array from the key in the resource bundle.
	 * 
	 * @param key the key name
	 * @return value found in the bundle as a string[]
	 */
	static public String[] getStrings(String key) {
		if (key != null) {
			try {
				String s = RESOURCE_BUNDLE.getString(key);
				if (s == null) {
					return null;
				}
				// Split on commas without trimming: "a, b" gives ["a", " b"]. Returns null when
				// the key is missing.
				return s.split(",");
			}
			catch (Exception e) {
			}
		}
		return null;
	}


	/**
	 * Retrieve the formatted key in the resource bundle, or !key! if not found.
	 * 
	 * @param key the key name
	 * @param args the values the formatter will replace
	 * @return formatted value
	 */
	static public String getString(String key, Object[] args) {
		if (key != null) {
			try {
				String s = RESOURCE_BUNDLE.getString(key);
				if (s != null) {
					// Placeholders follow MessageFormat: "Hi {0}" with ["x"] gives "Hi x". A
					// formatting failure also falls back to !key!.
					return MessageFormat.format(s, args);
				}
			}
			catch (Exception e) {
			}
		}
		return '!' + key + '!';
	}


	static public boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}


	static public boolean isEmpty(String s) {
		// Null and whitespace-only strings both count as empty.
		if (s != null && s.trim().length() != 0) {
			return false;
		}
		return true;
	}


	static public boolean isNotEmpty(Collection list) {
		return !isEmpty(list);
	}


	static public boolean isEmpty(Collection list) {
		if (list != null && list.size() != 0) {
			return false;
		}
		return true;
	}


	static public boolean isNotEmpty(Map map) {
		return !isEmpty(map);
	}


	static public boolean isEmpty(Map map) {
		if (map != null && map.size() != 0) {
			return false;
		}
		return true;
	}


	/**
	 * Wrapper.
	 */
	static public int getInt(Object o) {
		return getInt(o, -1);
	}


	/**
	 * Wrapper around a Number object with a default value with fallback.
	 */
	static public int getInt(Object o, int defaultValue) {
		if (o != null) {
			if (o instanceof Number) {
				return ((Number)o).intValue();
			}
			if (o instanceof String) {
				int n = defaultValue;
				try {
					// Parsing uses the default locale and reads a leading number: "12abc" gives
					// 12, and intValue truncates "3.9" to 3 where the dot is the decimal
					// separator. Unparseable text gives the default.
					n = NumberFormat.getInstance().parse((String)o).intValue();
				}
				catch (Exception ex) {
					//continue then
					n = defaultValue;
				}
				return n;
			}
		}
		// Types other than Number and String also give the default.
		return defaultValue;
	}


	/**
	 * Wrapper.
	 */
	static public boolean booleanValue(Object o) {
		return booleanValue(o, false);
	}


	/**
	 * Wrapper around a Boolean object with a default value with fallback.
	 */
	static public boolean booleanValue(Object o, boolean defaultValue) {
		if (o != null) {
			// The default applies only to null; any other value is converted by Utils.
			return Utils.getAsBoolean(o);
		}
		return defaultValue;
	}


	/**
	 * Wrapper.
	 */
	static public float floatValue(Object o) {
		return floatValue(o, 0f);
	}


	/**
	 * Wrapper around a Float object with a default value with fallback.
	 */
	static public float floatValue(Object o, float defaultValue) {
		if (o != null) {
			return Utils.getAsFloat(o);
		}
		return defaultValue;
	}


	/**
	 * Wrapper.
	 */
	static public double doubleValue(Object o) {
		return doubleValue(o, 0d);
	}


	/**
	 * Wrapper around a Double object with a default value with fallback.
	 */
	static public double doubleValue(Object o, double defaultValue) {
		if (o != null) {
			return Utils.getAsDouble(o);
		}
		return defaultValue;
	}


	static public Object[] unwrapNativeArray(Object o) {
		if (o != null && o instanceof NativeArray) {
			// Returns a copy of the elements (toArray unwraps Java wrappers); anything that is not a NativeArray gives null.
			return ((NativeArray)o).toArray();
		}
		return null;
	}
}
