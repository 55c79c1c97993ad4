package net.galsavex.servoy.plugins.multifileuploader.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Wrapper;

/**
 * Helpers of the plugin: bundle strings and value conversions.
 */
public class Utils
{
	private static final String BUNDLE_NAME = "net/galsavex/servoy/plugins/multifileuploader/utils/plugin"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Utils()
	{
	}

	/**
	 * @param key the key in the bundle
	 * @return the value found in the bundle, or !key! if not found
	 */
	public static String getString(final String key)
	{
		if (key != null)
		{
			try
			{
				return RESOURCE_BUNDLE.getString(key);
			}
			catch (MissingResourceException e)
			{
			}
		}
		return '!' + key + '!';
	}

	/**
	 * @param key the key in the bundle
	 * @return the comma separated values found in the bundle, or null if not found
	 */
	public static String[] getStrings(final String key)
	{
		if (key != null)
		{
			try
			{
				return RESOURCE_BUNDLE.getString(key).split(",");
			}
			catch (MissingResourceException e)
			{
			}
		}
		return null;
	}

	/**
	 * @return true when the string holds more than white space
	 */
	public static boolean isNotEmpty(final String s)
	{
		return s != null && s.trim().length() > 0;
	}

	/**
	 * @return the number the string holds, 0 when it holds none
	 */
	public static long getLong(final String s)
	{
		try
		{
			return Long.parseLong(s.trim());
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Converts the properties of a javascript object into a map; whole numbers stay whole.
	 * @return the map, or null when the object is null or has no properties
	 */
	public static Map<String, Object> getMapFromScriptable(final Scriptable obj)
	{
		Map<String, Object> map = null;
		if (obj != null)
		{
			for (Object id : obj.getIds())
			{
				final String key = id.toString();
				Object value = obj.get(key, obj);
				if (value instanceof Wrapper) value = ((Wrapper)value).unwrap();
				if (value instanceof Number && ((Number)value).doubleValue() == Math.rint(((Number)value).doubleValue()))
				{
					value = Long.valueOf(((Number)value).longValue());
				}
				if (value != null && value != Scriptable.NOT_FOUND)
				{
					if (map == null) map = new HashMap<String, Object>();
					map.put(key, value);
				}
			}
		}
		return map;
	}
}
