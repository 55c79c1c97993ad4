// Stand-in for JACOB's Variant: holds a value passed to or returned by a COM call; a COM object comes back as a
// Dispatch.
package com.jacob.com;

import stubs.com.ComObject;

public class Variant
{
	private final Object value;

	public Variant(Object value)
	{
		this.value = value;
	}

	public Dispatch toDispatch()
	{
		if (value instanceof Dispatch) return (Dispatch)value;
		if (value instanceof ComObject) return new Dispatch((ComObject)value);
		throw new IllegalStateException("toDispatch() only works on Dispatch variants, not " + value);
	}

	public Object toJavaObject()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return String.valueOf(value);
	}
}
