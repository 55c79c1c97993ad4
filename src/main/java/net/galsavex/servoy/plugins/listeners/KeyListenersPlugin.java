/*
 * Registers a Servoy client plugin named "keyListeners" and exposes a lazily created
 * KeyListenersPluginProvider as its script object. initialize stores the client access that
 * getApplication and isWeb read later. unload needs both that access and the provider to be set
 * before it destroys the provider and clears both fields. Client types other than CLIENT are only
 * logged, not refused.
 */
package net.galsavex.servoy.plugins.listeners;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptObject;
import com.servoy.j2db.util.Debug;

import java.beans.PropertyChangeEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class KeyListenersPlugin implements IClientPlugin {

	private IScriptObject provider;
	private IClientPluginAccess app;

	public KeyListenersPlugin() {
	}

	public Icon getImage() {
		// The relative path resolves against this class's package, and a missing resource gives a
		// null icon.
		URL iconUrl = getClass().getResource("images/Keyboard.png");
		if (iconUrl != null) {
			return new ImageIcon(iconUrl);
		}
		return null;
	}

	public String getName() {
		return "keyListeners";
	}

	public PreferencePanel[] getPreferencePanels() {
		return null;
	}

	public IScriptObject getScriptObject() {
		// The provider is created on the first call and reused until unload clears it.
		if (provider == null) {
			provider = new KeyListenersPluginProvider(this);
		}
		return provider;
	}

	public void initialize(IClientPluginAccess app) throws PluginException {
		this.app = app;
		if (app.getApplicationType()!=IClientPluginAccess.CLIENT)
		{
			Debug.log(getName()+" plugin is not web-client compatible: It will do nothing more!");
		}
	}

	public IClientPluginAccess getApplication() {
		return app;
	}

	public Properties getProperties() {
		Properties props = new Properties();
		props.put(DISPLAY_NAME, getName());
		return props;
	}

	public void load() throws PluginException {
		// nothing to do
	}

	public void unload() throws PluginException {
		// If initialize never ran or the script object was never requested, unload does nothing.
		if (app != null && provider != null) {
			try { 
				((KeyListenersPluginProvider)provider).destroy();
				// The fields are cleared only after destroy returns; if destroy throws, they stay
				// set and the stack trace is logged as text.
				provider = null;
				app = null;
			} catch (Throwable ex) {
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Debug.error(sw.toString());
			}
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
	}
	
	public boolean isWeb()
	{
		// Returns false before initialize because app is still null.
		if (app!=null && app.getApplicationType()!=IClientPluginAccess.CLIENT)
		{
			return true;
		}
		return false;
	}

}
