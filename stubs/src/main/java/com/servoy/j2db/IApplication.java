// Stand-in for the host's API: the running client.
package com.servoy.j2db;

import com.servoy.j2db.scripting.IScriptEngine;

public interface IApplication
{
	IScriptEngine getScriptEngine();
}
