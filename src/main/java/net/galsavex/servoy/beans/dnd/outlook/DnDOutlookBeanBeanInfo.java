/*
 * Adds an emailFormat property, read and written through DnDOutlookBean's getEmailFormat and
 * setEmailFormat, to the property descriptors inherited from the file bean.
 */
package net.galsavex.servoy.beans.dnd.outlook;

import com.servoy.j2db.util.Debug;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.galsavex.servoy.beans.dnd.DnDFileBeanBeanInfo;

/**
 * @see DnDOutlookBean
 */
public class DnDOutlookBeanBeanInfo extends DnDFileBeanBeanInfo
{

	/**
	 * @see net.galsavex.servoy.beans.dnd.DnDFileBeanBeanInfo#getPropertyDescriptors()
	 */
	@Override
	public PropertyDescriptor[] getPropertyDescriptors()
	{
		try
		{
			// Copies the inherited descriptors into a mutable list, so the new property is
			// appended after them.
			final List<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>(Arrays.asList(super.getPropertyDescriptors()));
			props.add(new PropertyDescriptor("emailFormat", DnDOutlookBean.class));
			return props.toArray(new PropertyDescriptor[0]);
		}
		catch (final Exception e)
		{
			// Any failure while building descriptors is logged, and null is returned, which
			// java.beans treats as "use automatic introspection".
			Debug.error("DnDOutlookBeanInfo: unexpected exception: " + e);
			return null;
		}
	}

}
