/*
 * Supplies default script help by reading resource strings keyed as "parameters.", "sample." or
 * "tooltip." followed by the method name.
 */
package net.galsavex.servoy.plugins.smartdoc.client;

import com.servoy.j2db.scripting.IScriptObject;

import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

public abstract class BaseScriptObject implements IScriptObject {

	public String[] getParameterNames(String methodName) {
		return PluginHelp.getStrings("parameters." + methodName);
	}

	public String getSample(String methodName) {
		String retour = null;
		String tooltip = getToolTip(methodName);
		// The sample is the tooltip written as a comment line, followed by the sample text. For
		// example, tooltip "Query" and sample "x()" give "// Query:\n\tx()".
		if(SmartDocUtils.isNotEmpty(tooltip)) {
			retour = "// " + tooltip + ":" + "\n\t";
		}
		String plus = PluginHelp.getString("sample." + methodName);
		// With no tooltip, the result stays null even when a sample string exists.
		if(SmartDocUtils.isNotEmpty(retour) && SmartDocUtils.isNotEmpty(plus)) {
			retour += plus;
		}
		return retour;
	}

	public String getToolTip(String methodName) {
		return PluginHelp.getString("tooltip." + methodName);
	}

	public boolean isDeprecated(String methodName) {
		return false;
	}


	/**
	 * Null means no extra returned types; SmartDocPluginProvider overrides this.
	 */
	public Class<?>[] getAllReturnedTypes() {
		return null;
	}

}
