/*
 * Looks up named value lists of the running application and exposes them to templates. A
 * reflective handle to ComponentFactory.getRealValueList is resolved once, when the class loads.
 * Both lookups use it to turn the persisted value list into an IValueList. getDisplayValue maps
 * one stored value to its wrapped display element, and get wraps the whole list in a
 * ValueListWrapper. Any failure is logged and yields null.
 */
package net.galsavex.servoy.util.velocity;

import com.servoy.j2db.IApplication;
import com.servoy.j2db.IServiceProvider;
import com.servoy.j2db.component.ComponentFactory;
import com.servoy.j2db.dataprocessing.IValueList;
import com.servoy.j2db.persistence.ValueList;
import com.servoy.j2db.plugins.ClientPluginAccessProvider;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.util.Debug;

import java.lang.reflect.Method;

import net.galsavex.servoy.plugin.velocityreport.IVelocityHelper;

public class ApplicationValueListWrapper {

	private static Method					getRealValues;
	private static Class					parseFormat;

	static {
		// If the ParsedFormat class cannot be loaded, String.class is used as the fifth parameter
		// type in the method lookup.
		try {
			parseFormat = Class.forName("com.servoy.j2db.util.FormatParser$ParsedFormat");
		} catch (Exception ex) {
			parseFormat = String.class;
		}

		// If no method matches, the error is logged and getRealValues stays null, so every lookup
		// then returns null.
		try {
			getRealValues = ComponentFactory.class.getMethod("getRealValueList", //$NON-NLS-1$
					new Class[] { IServiceProvider.class, ValueList.class, boolean.class, int.class, parseFormat,
							String.class });
		} catch (Exception ex) {
			Debug.error(ex);
		}
	}

	private final boolean					wrapNativeObject;
	private final IApplication				app;
	private final IVelocityHelper			plugin;
	private final boolean					format;

	/**
	 * The access object must be a ClientPluginAccessProvider; any other implementation throws
	 * ClassCastException here.
	 */
	public ApplicationValueListWrapper(IClientPluginAccess app, IVelocityHelper plugin, boolean format,
			boolean wrapNativeObject) {

		this.app = ((ClientPluginAccessProvider) app).getApplication();
		this.plugin = plugin;
		this.format = format;
		this.wrapNativeObject = wrapNativeObject;
	}

	public Object getDisplayValue(String name, Object key) {

		try {
			ValueList vl = app.getFlattenedSolution().getValueList(name);
			if (vl == null) {
				return null;
			}

			IValueList valuelist = null;
			if (getRealValues != null) {
				try {
					// cast(null) passes null while keeping the reflected parameter type. Errors
					// from the call are logged, leaving valuelist null.
					valuelist = (IValueList) getRealValues.invoke(null, new Object[] { app, vl, true, 1111,
							parseFormat.cast(null), null });
				} catch (Exception e) {
					Debug.error(e);
				}
			}
			if (valuelist == null) {
				return null;
			}
			// The element at the same index as the stored value is its display value; a value not
			// in the list gives null.
			int index = valuelist.realValueIndexOf(key);
			if (index == -1) {
				return null;
			}
			return plugin.wrap(valuelist.getElementAt(index), format, wrapNativeObject);
		} catch (Exception e) {
			Debug.error(e);
		}
		return null;
	}

	public ValueListWrapper get(String name) {

		try {
			ValueList vl = app.getFlattenedSolution().getValueList(name);
			if (vl == null) {
				return null;
			}

			IValueList valuelist = null;
			if (getRealValues != null) {
				try {
					// Same reflective call and arguments as in getDisplayValue.
					valuelist = (IValueList) getRealValues.invoke(null, new Object[] { app, vl, true, 1111,
							parseFormat.cast(null), null });
				} catch (Exception e) {
					Debug.error(e);
				}
			}
			if (valuelist == null) {
				return null;
			}

			return new ValueListWrapper(valuelist, plugin, format, app, wrapNativeObject);
		} catch (Exception e) {
			Debug.error(e);
		}
		return null;
	}
}
