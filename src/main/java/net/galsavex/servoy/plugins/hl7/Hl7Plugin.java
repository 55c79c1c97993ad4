/*
 * Client plugin entry point registered as "hl7". initialize stores the access handle, and
 * Hl7Provider reads it through getApp. getScriptObject lazily creates one provider bound to this
 * plugin.
 */
package net.galsavex.servoy.plugins.hl7;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptObject;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.galsavex.servoy.plugins.hl7.utils.Helper;

/**
 * Main class of the HL7 client plugin.
 */
public class Hl7Plugin implements IClientPlugin
{
	private Hl7Provider provider;
	private IClientPluginAccess app;


	/**
	 * @return the app
	 */
	public IClientPluginAccess getApp() {
		return app;
	}


	public IScriptObject getScriptObject() {
		// Created on first request and reused until unload clears it.
		if (provider == null) {
			provider = new Hl7Provider(this);
		}
		return provider;
	}


	public void initialize(IClientPluginAccess app) throws PluginException {
		this.app = app;
	}


	public Properties getProperties() {
		Properties props = new Properties();
		props.put(IClientPlugin.DISPLAY_NAME, getName());
		return props;
	}


	public void load() throws PluginException {
	}


	public void unload() throws PluginException {
		provider = null;
		// With app null, a pending asynchronous callback in Hl7Provider skips executing its script
		// method.
		app = null;
	}


	public void propertyChange(PropertyChangeEvent evt) {
	}


	public Icon getImage() {
		// Resolved relative to Helper's package, so "hl7.gif" must sit beside Helper; null when
		// absent.
		URL iconUrl = Helper.class.getResource(getName() + ".gif");
		if (iconUrl != null) {
			return new ImageIcon(iconUrl);
		}
		return null;
	}


	public String getName() {
		return "hl7";
	}


	/*
	 * @see com.servoy.j2db.plugins.IClientPlugin#getPreferencePanels()
	 */
	@Override
	public PreferencePanel[] getPreferencePanels()
	{
		return null;
	}

}
