// Stand-in for an object behind a COM IDispatch interface (what com.jacob.com.Dispatch talks to). Properties that
// are put are kept and read back; each application's objects extend this class and answer the properties and
// methods they know. An unknown name fails as COM does.
package stubs.com;

import java.util.HashMap;
import java.util.Map;

public class ComObject
{
	protected final Map<String, Object> properties = new HashMap<String, Object>();

	public Object get(String name)
	{
		if (properties.containsKey(name)) return properties.get(name);
		throw unknown(name);
	}

	public void put(String name, Object value)
	{
		properties.put(name, value);
	}

	public Object call(String name, Object[] args)
	{
		throw unknown(name);
	}

	protected RuntimeException unknown(String name)
	{
		return new RuntimeException("Can't map name to dispid: " + name + " (" + getClass().getSimpleName() + ")");
	}

	protected static Object arg(Object[] args, int index)
	{
		return args != null && index < args.length ? args[index] : null;
	}
}
