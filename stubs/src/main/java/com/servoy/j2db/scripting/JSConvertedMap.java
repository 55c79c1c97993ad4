// Stand-in for the host's API: a map converted from a script object, which knows the script constructor it came from.
package com.servoy.j2db.scripting;

import java.util.Map;

public interface JSConvertedMap<K, V> extends Map<K, V>
{
	String getConstructorName();
}
