// Stand-in for the host's API: a client plug-in as the host loads it.
package com.servoy.j2db.plugins;

import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeListener;
import java.util.Properties;

import javax.swing.Icon;

public interface IClientPlugin extends PropertyChangeListener
{
	String DISPLAY_NAME = "display_name";

	void initialize(IClientPluginAccess app) throws PluginException;

	String getName();

	IScriptable getScriptObject();

	Icon getImage();

	Properties getProperties();

	void load() throws PluginException;

	void unload() throws PluginException;

	/**
	 * Defaults to null here, while the platform has each plug-in implement it.
	 */
	default PreferencePanel[] getPreferencePanels()
	{
		return null;
	}
}
