// Stand-in for the host's API: a script object with help texts for the editor.
package com.servoy.j2db.scripting;

public interface IScriptObject extends IReturnedTypesProvider
{
	String getSample(String methodName);

	String getToolTip(String methodName);

	String[] getParameterNames(String methodName);

	boolean isDeprecated(String methodName);
}
