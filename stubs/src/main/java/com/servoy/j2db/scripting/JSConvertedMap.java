// Stand-in for the host's API: a map that the host turns into a script object (or array) of the named constructor.
package com.servoy.j2db.scripting;

import java.util.Map;

public interface JSConvertedMap<K, V> extends Map<K, V>
{
	String getConstructorName();
}
