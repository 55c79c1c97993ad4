// Stand-in for the host's API: borders as the form designer stores them: "EmptyBorder,top,left,bottom,right",
// "LineBorder,thickness,#rrggbb", "EtchedBorder" (lowered) or "EtchedBorder,0" (raised).
package com.servoy.j2db.util;

import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class ComponentFactoryHelper
{
	/**
	 * Only empty, line and etched border strings are read here; the platform's bevel, titled,
	 * matte and other border strings give null in this stub.
	 */
	public static Border createBorder(String s)
	{
		if (s == null) return null;
		String[] p = s.split(",");
		for (int i = 0; i < p.length; i++)
			p[i] = p[i].trim();
		try
		{
			if (p[0].equals("EmptyBorder") && p.length == 5)
				return BorderFactory.createEmptyBorder(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]));
			if (p[0].equals("LineBorder") && p.length == 3) return BorderFactory.createLineBorder(PersistHelper.createColor(p[2]), Integer.parseInt(p[1]));
			if (p[0].equals("EtchedBorder")) return BorderFactory.createEtchedBorder(p.length > 1 ? Integer.parseInt(p[1]) : EtchedBorder.LOWERED);
		}
		catch (RuntimeException e)
		{
			Debug.error("Bad border string: " + s);
		}
		return null;
	}

	public static String createBorderString(Border b)
	{
		if (b instanceof LineBorder) return "LineBorder," + ((LineBorder)b).getThickness() + "," + PersistHelper.createColorString(((LineBorder)b).getLineColor());
		if (b instanceof EmptyBorder)
		{
			Insets i = ((EmptyBorder)b).getBorderInsets();
			return "EmptyBorder," + i.top + "," + i.left + "," + i.bottom + "," + i.right;
		}
		if (b instanceof EtchedBorder) return ((EtchedBorder)b).getEtchType() == EtchedBorder.LOWERED ? "EtchedBorder" : "EtchedBorder," + EtchedBorder.RAISED;
		return null;
	}
}
