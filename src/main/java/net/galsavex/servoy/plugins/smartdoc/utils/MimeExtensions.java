package net.galsavex.servoy.plugins.smartdoc.utils;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MimeExtensions
{

	private static final String BUNDLE_NAME = "net/galsavex/servoy/plugins/smartdoc/utils/res/mime-extensions"; //$NON-NLS-1$

	/**
	 * Loaded once when the class initialises; a missing bundle makes the class unusable.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static Map<String, String> REVERSE = new HashMap<String, String>();

	static
	{
		for (Enumeration<String> keys = RESOURCE_BUNDLE.getKeys(); keys.hasMoreElements();)
		{
			String key = keys.nextElement();
			// If several extensions share one mime type, the key enumerated last wins, and bundle
			// key order is not defined.
			REVERSE.put(RESOURCE_BUNDLE.getString(key), key);
		}
	}

	private MimeExtensions()
	{
	}

	/**
	 * Retrieves the mime type from a file extension
	 * 
	 * @param key
	 * @return mime type if file extension is known
	 */
	public static String getString(String key)
	{
		if (key != null)
		{
			try
			{
				return RESOURCE_BUNDLE.getString(key);
			}
			catch (MissingResourceException e)
			{
				// An unknown extension is returned unchanged, not as null.
				return key;
			}
		}
		else
		{
			return key;
		}
	}

	/**
	 * Retrieves the file extension from a mime type
	 * 
	 * @param key
	 * @return file extension, or null if the mime type is unknown
	 */
	public static String getReverse(String key)
	{
		if (key != null)
		{
			return REVERSE.get(key);
		}

		return key;
	}
}
