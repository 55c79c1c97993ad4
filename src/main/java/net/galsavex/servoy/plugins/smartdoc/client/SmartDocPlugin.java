/*
 * Registers the client plugin. initialize stores the client access, and getScriptObject creates a
 * SmartDocPluginProvider on first use, which reads that access back through getApp. unload drops
 * the provider, so the next getScriptObject builds a fresh one with no callbacks and a cleared
 * stop flag.
 */
package net.galsavex.servoy.plugins.smartdoc.client;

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

import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

public class SmartDocPlugin implements IClientPlugin {

	private IClientPluginAccess app;
	private SmartDocPluginProvider provider;
	
	public Icon getImage() {
		// The icon is looked up relative to PluginHelp's package; a missing resource gives no icon
		// rather than an error.
		final URL iconUrl = PluginHelp.class.getResource("res/smartdoc.png");
		if(iconUrl != null) {
			return new ImageIcon(iconUrl);
		}
		return null;
	}

	public String getName() {
		return SmartDocUtils.PLUGIN_NAME;
	}

	public PreferencePanel[] getPreferencePanels() {
		return null;
	}

	public IScriptObject getScriptObject() {
		if(provider == null) {
			provider = new SmartDocPluginProvider(this);
		}
		return provider;
	}

	public void initialize(IClientPluginAccess app) throws PluginException {
		// This must run before the provider's client and server calls, because they reach the
		// client through this field.
		this.app = app;
	}

	public Properties getProperties() {
		return null;
	}

	public void load() throws PluginException {
	}

	public void unload() throws PluginException {
		// Callbacks still held by the dropped provider are not carried over to the next one.
		provider = null;
	}

	public void propertyChange(PropertyChangeEvent event) {
	}

	public IClientPluginAccess getApp() {
		return app;
	}
}
