// Stand-in for the host's API: marks an object that scripts can use.
package com.servoy.j2db.scripting;

public interface IScriptable
{
}
