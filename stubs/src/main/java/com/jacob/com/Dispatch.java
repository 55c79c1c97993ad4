// Stand-in for JACOB's Dispatch (a reference to a COM object, called by member name): the names are answered by
// the stand-in's objects (stubs.com.ComObject); Variant and Dispatch arguments are passed as their values.
package com.jacob.com;

import stubs.com.ComObject;

public class Dispatch
{
	private ComObject object;

	Dispatch(ComObject object)
	{
		this.object = object;
	}

	/** Another reference to the same object. */
	public Dispatch(Dispatch dispatch)
	{
		this(dispatch.target());
	}

	public static Variant call(Dispatch dispatch, String name, Object... args)
	{
		Object[] values = new Object[args.length];
		for (int i = 0; i < args.length; i++)
		{
			values[i] = valueOf(args[i]);
		}
		return new Variant(dispatch.target().call(name, values));
	}

	public static Variant get(Dispatch dispatch, String name)
	{
		return new Variant(dispatch.target().get(name));
	}

	public static void put(Dispatch dispatch, String name, Object value)
	{
		dispatch.target().put(name, valueOf(value));
	}

	public void safeRelease()
	{
		object = null;
	}

	ComObject target()
	{
		if (object == null) throw new IllegalStateException("Dispatch not hooked to windows memory");
		return object;
	}

	private static Object valueOf(Object arg)
	{
		if (arg instanceof Variant) arg = ((Variant)arg).toJavaObject();
		if (arg instanceof Dispatch) arg = ((Dispatch)arg).target();
		return arg;
	}
}
