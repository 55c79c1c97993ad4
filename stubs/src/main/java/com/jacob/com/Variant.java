// Stand-in for JACOB's Variant: holds a value passed to or returned by a COM call; a COM object comes back as a
// Dispatch.
package com.jacob.com;

import stubs.com.ComObject;

public class Variant
{
	public static final short VariantInt = 3;
	public static final short VariantDate = 7;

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

	/** The value as an int (VariantInt) or a date (VariantDate). */
	public Variant changeType(short type)
	{
		if (type == VariantInt) return new Variant(value instanceof Number ? ((Number)value).intValue() : Integer.parseInt(String.valueOf(value).trim()));
		if (type == VariantDate && (value == null || value instanceof java.util.Date)) return new Variant(value);
		throw new IllegalStateException("The stand-in does not change " + value + " to variant type " + type);
	}

	public int getInt()
	{
		return ((Number)value).intValue();
	}

	public java.util.Date getJavaDate()
	{
		return (java.util.Date)value;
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
