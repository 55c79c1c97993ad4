// Stand-in for the host's API: marks a script class whose public static final fields are constants for scripts.
package com.servoy.j2db.scripting;

public interface IConstantsObject extends IScriptable
{
}
