/*
 * Gives a script object its help texts from one resource bundle, keyed by "tooltip.", "sample." or
 * "parameters." plus the method name. A missing key yields null rather than an exception, and each
 * public help method passes that null on.
 */
package net.galsavex.servoy.plugin.velocityreport;

import com.servoy.j2db.scripting.IScriptObject;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Script object whose help texts (tooltip., sample. and parameters. keys by method name) come from
 * the plug-in's bundle.
 */
public abstract class BaseScriptObject implements IScriptObject {

	private static final ResourceBundle HELP = ResourceBundle.getBundle("net/galsavex/servoy/plugin/velocityreport/res/plugin");

	private static String getHelp(String key) {
		try {
			return HELP.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public String[] getParameterNames(String methodName) {
		String s = getHelp("parameters." + methodName);
		// The list is split on bare commas, so "a,b" gives {"a", "b"}, while "a, b" keeps the
		// leading space on "b".
		return s == null ? null : s.split(",");
	}

	public String getSample(String methodName) {
		String tooltip = getToolTip(methodName);
		String sample = getHelp("sample." + methodName);
		// A sample needs both texts; if either key is missing, there is no sample at all.
		if (tooltip == null || sample == null) {
			return null;
		}
		return "// " + tooltip + ":\n\t" + sample;
	}

	public String getToolTip(String methodName) {
		return getHelp("tooltip." + methodName);
	}

	public boolean isDeprecated(String methodName) {
		return false;
	}

	public Class<?>[] getAllReturnedTypes() {
		return null;
	}
}
