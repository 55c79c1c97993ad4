/*
 * A Servoy client plugin named "Velocity". It keeps the client access passed to initialize and
 * hands out a VelocityProvider as its script object. The provider is built with this plugin, so it
 * can reach that access through getApp. The load, unload and property change hooks do nothing.
 */
package net.galsavex.servoy.plugin.velocity;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptObject;

import java.beans.PropertyChangeEvent;
import java.util.Properties;

import javax.swing.Icon;

/**
 * Velocity plugin for Servoy
 */
public class VelocityPlugin implements IClientPlugin {
	private static final String PLUGIN_NAME = "Velocity";
	private VelocityProvider provider;
	private IClientPluginAccess app;

	public void initialize(final IClientPluginAccess app) throws PluginException {
		this.app = app;
	}

	@Override
	public IScriptObject getScriptObject() {
		// The provider is made on the first call, and later calls return the same instance.
		if (provider == null)
		{
			provider = new VelocityProvider(this);
		}
		return provider;
	}

	public IClientPluginAccess getApp() {
		return app;
	}

	public Properties getProperties() {
		final Properties props = new Properties();
		// The display name is the same constant that getName returns.
		props.put("display_name", PLUGIN_NAME);
		return props;
	}

	public String getName() {
		return PLUGIN_NAME;
	}

	public Icon getImage() {
		return null;
	}

	public void load() throws PluginException {
	}

	public void unload() throws PluginException {
	}

	public PreferencePanel[] getPreferencePanels() {
		return null;
	}

	public void propertyChange(PropertyChangeEvent event) {
	}
}
