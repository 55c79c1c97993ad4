// Stand-in for the host's API: colours as "#rrggbb" and fonts as "name,style,size" (style: plain 0, bold 1,
// italic 2, bold-italic 3), as the form designer stores them.
package com.servoy.j2db.util;

import java.awt.Color;
import java.awt.Font;

public class PersistHelper
{
	public static Color createColor(String s)
	{
		if (s == null || !s.trim().startsWith("#")) return null;
		try
		{
			return Color.decode(s.trim());
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static String createColorString(Color c)
	{
		return c == null ? null : String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	public static Font createFont(String s)
	{
		if (s == null) return null;
		String[] parts = s.split(",");
		if (parts.length < 3) return null;
		try
		{
			return new Font(parts[0].trim(), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public static String createFontString(Font f)
	{
		return f == null ? null : f.getName() + "," + f.getStyle() + "," + f.getSize();
	}
}
