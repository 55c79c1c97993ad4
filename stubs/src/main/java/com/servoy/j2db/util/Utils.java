// Stand-in for the host's API: the host's value helpers.
package com.servoy.j2db.util;

public class Utils
{
	public static boolean stringIsEmpty(CharSequence s)
	{
		return s == null || s.toString().trim().length() == 0;
	}

	public static boolean getAsBoolean(Object o)
	{
		if (o instanceof Boolean) return ((Boolean)o).booleanValue();
		if (o instanceof Number) return ((Number)o).intValue() != 0;
		if (o == null) return false;
		String s = o.toString().trim();
		return s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes");
	}

	public static double getAsDouble(Object o)
	{
		if (o instanceof Number) return ((Number)o).doubleValue();
		try
		{
			return o == null ? 0 : Double.parseDouble(o.toString().trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static int getAsInteger(Object o)
	{
		return (int)getAsDouble(o);
	}

	public static float getAsFloat(Object o)
	{
		return (float)getAsDouble(o);
	}

	public static boolean isAppleMacOS()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}
}
