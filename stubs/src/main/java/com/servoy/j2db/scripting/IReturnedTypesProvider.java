// Stand-in for the host's API: the classes that a script object hands to scripts.
package com.servoy.j2db.scripting;

public interface IReturnedTypesProvider extends IScriptable
{
	Class< ? >[] getAllReturnedTypes();
}
