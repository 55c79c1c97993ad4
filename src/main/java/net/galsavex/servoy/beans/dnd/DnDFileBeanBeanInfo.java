/*
 * Describes the bean's properties to the Servoy designer through the JavaBeans BeanInfo
 * convention. A static block looks up Servoy's property editor hint classes by reflection, and
 * getPropertyDescriptors lists sixteen properties of DnDFileBean. The onDrop and onOmit properties
 * are also tagged with a hint that marks them as method properties. If the hint classes cannot be
 * loaded, the descriptors are still returned, just without that tag.
 */
package net.galsavex.servoy.beans.dnd;

import com.servoy.j2db.util.Debug;

import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class DnDFileBeanBeanInfo extends SimpleBeanInfo {
	public static final String PROPERTY_EDITOR_HINT = "servoy_property_editor_hint"; //$NON-NLS-1$
	/**
	 * These stay null when the class lookup fails, and setMethodEditor treats a null hint class as
	 * a signal to skip tagging.
	 */
	public static Class<?> propertyEditorHint = null;
	public static Class<?> propertyEditorClass = null;
	public static Enum<?> method = null;

	static {
		try {
			propertyEditorHint = Class.forName("com.servoy.j2db.dataui.PropertyEditorHint");
			propertyEditorClass = Class.forName("com.servoy.j2db.dataui.PropertyEditorClass");
			// Resolves the enum constant named "method", which is passed to the hint constructor
			// for event properties.
			method = Enum.valueOf((Class<Enum>) propertyEditorClass, "method");
		} catch (ClassNotFoundException e) {
			// property editor hint classes are not available
		}
	}

	@Override
	public PropertyDescriptor[] getPropertyDescriptors() {
		// Each PropertyDescriptor finds its getter and setter on DnDFileBean by name, using isX
		// for booleans, and throws if either is missing.
		try {
			List<PropertyDescriptor> liste = new ArrayList<PropertyDescriptor>();
			liste.add(new PropertyDescriptor("border", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("background", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("foreground", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("font", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("location", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("size", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("opaque", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("visible", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("toolTipText", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("titleText", DnDFileBean.class)); //$NON-NLS-1$
			
			liste.add(new PropertyDescriptor("popupOmitString", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("accept", DnDFileBean.class)); //$NON-NLS-1$

			liste.add(new PropertyDescriptor("recurseFolders", DnDFileBean.class)); //$NON-NLS-1$
			liste.add(new PropertyDescriptor("name", DnDFileBean.class)); //$NON-NLS-1$
			
			PropertyDescriptor pd = new PropertyDescriptor("onDrop", DnDFileBean.class); //$NON-NLS-1$
			// The hint is attached before the descriptor is added, so the designer sees onDrop as
			// a method picker.
			setMethodEditor(pd);
			liste.add(pd);
			
			pd =new PropertyDescriptor("onOmit", DnDFileBean.class); //$NON-NLS-1$
			setMethodEditor(pd);
			liste.add(pd);

			return liste.toArray(new PropertyDescriptor[0]);

		} catch (Exception e) {
			Debug.error("DnDFileBeanInfo: unexpected exception: " + e); //$NON-NLS-1$
		}
		// Reached only after an exception; under the BeanInfo convention, null tells introspection
		// to analyse the bean automatically.
		return null;
	}

	public static void setMethodEditor(PropertyDescriptor pd) {
		// instantiate property editor hint
		if (propertyEditorHint != null) {
			try {
				// Looks up the hint constructor that takes the editor-class enum, then stores an
				// instance built with the "method" constant under PROPERTY_EDITOR_HINT.
				Constructor con = propertyEditorHint.getConstructor(new Class[] { propertyEditorClass });
				pd.setValue(PROPERTY_EDITOR_HINT, con.newInstance(new Object[] { method }));
			} catch (Exception e) {
				// ignore, the hint cannot be set
			}
		}
	}

}
