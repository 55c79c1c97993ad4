/*
 * Static lookups into one resource bundle loaded at class initialization, returning plain text,
 * comma-split lists or MessageFormat-filled text.
 */
package net.galsavex.servoy.plugins.smartdoc.utils;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class PluginHelp
{
  private static final String BUNDLE_NAME = "net/galsavex/servoy/plugins/smartdoc/utils/res/plugin"; //$NON-NLS-1$

  private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

  private PluginHelp()
  {
  }

  public static String getString(String key)
  {
    if(key != null)	try	{ return RESOURCE_BUNDLE.getString(key); } catch (MissingResourceException e) { }
    // A missing or null key yields a marker, e.g. foo gives !foo! and null gives !null!.
    return '!' + key + '!';
  }

  public static String[] getStrings(String key)
  {
	  if(key != null)
		  try {
			  String s = RESOURCE_BUNDLE.getString(key);
			  if(s == null) return null;
			  // Splits on commas without trimming; unlike getString, failures return null.
			  return s.split(",");
		  }
		  catch (Exception e) { }
	  return null;
  }

  public static String getString(String key, Object[] args)
  {
    if(key != null)
    {
      // A missing key or malformed pattern falls through to the !key! marker.
      try { String s = RESOURCE_BUNDLE.getString(key); if(s != null) return MessageFormat.format(s, args); } catch(Exception e) { }
    }
    return '!' + key + '!';
  }
}
