/*
 * Servoy client plugin registered under the name "whois" that gives scripts a provider object
 * created on demand. The provider is built on the first getScriptObject call and cleared on
 * unload, so a later call builds a fresh one with default settings.
 */
package net.galsavex.servoy.plugins.whois;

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

public class WhoisPlugin implements IClientPlugin
{
	private WhoisPluginProvider provider;

	public Icon getImage()
	{
		// The path is relative to this class's package; if the image is absent the plugin gets no
		// icon.
		URL url = getClass().getResource("images/whois.png");
		if(url != null)
			return new ImageIcon(url);
		return null;
	}

	public String getName()
	{
		return "whois";
	}

	public PreferencePanel[] getPreferencePanels()
	{
		return null;
	}

	public IScriptObject getScriptObject()
	{
		if(provider == null)
			provider = new WhoisPluginProvider();
		return provider;
	}

	public void initialize(IClientPluginAccess app) throws PluginException
	{
	}

	public Properties getProperties()
	{
		Properties p = new Properties();
		// The display name is the same string getName returns.
		p.put(IClientPlugin.DISPLAY_NAME, getName());
		return p;
	}

	public void load() throws PluginException
	{
	}

	public void unload() throws PluginException
	{
		provider = null;
	}

	public void propertyChange(PropertyChangeEvent evt)
	{
	}
}
