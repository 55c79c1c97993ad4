/*
 * Static lookup into a resource bundle loaded once when the class initializes; a missing key
 * returns the key itself.
 */
package net.galsavex.servoy.plugins.smartdoc.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MimeExtensions {
	private static final String BUNDLE_NAME = "net/galsavex/servoy/plugins/smartdoc/utils/res/mime-extensions"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private MimeExtensions() {
	}

	public static String getString(String key) {
		if(key != null) {
			try {
				return RESOURCE_BUNDLE.getString(key);
			} catch (MissingResourceException e) {
				return key;
			}
		}
		// A null key skips the lookup and returns null.
		return key;
	}
}
