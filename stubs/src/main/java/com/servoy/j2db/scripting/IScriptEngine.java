// Stand-in for the host's API: the client's script engine.
package com.servoy.j2db.scripting;

import org.mozilla.javascript.Scriptable;

public interface IScriptEngine
{
	Scriptable getSolutionScope();

	Object eval(Scriptable scope, String source);
}
