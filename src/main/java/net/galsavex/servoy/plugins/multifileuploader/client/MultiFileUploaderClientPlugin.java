/*
 * Plugs the multi-file uploader into both the client and the server. On the client, `initialize`
 * stores the access object, and the lazily built script provider reads it back through `getApp`.
 * On the server, it registers the upload service and a servlet that the script provider and
 * callback behavior reach by name.
 */
package net.galsavex.servoy.plugins.multifileuploader.client;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.plugins.IServerPlugin;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.preference.PreferencePanel;
import com.servoy.j2db.scripting.IScriptObject;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import net.galsavex.servoy.plugins.multifileuploader.server.MultiFileUploaderService;
import net.galsavex.servoy.plugins.multifileuploader.server.MultiFileUploaderServlet;
import net.galsavex.servoy.plugins.multifileuploader.utils.Utils;

public class MultiFileUploaderClientPlugin implements IClientPlugin, IServerPlugin
{
	/**
	 * Stays null until the client `initialize` runs, and the provider's `isWeb` and `getApp` treat
	 * null as not running in the web client.
	 */
	private IClientPluginAccess app;
	private IScriptObject provider;

	/**
	 * @see com.servoy.j2db.plugins.IClientPlugin#initialize(com.servoy.j2db.plugins.IClientPluginAccess)
	 */
	public void initialize(IClientPluginAccess app) throws PluginException
	{
		this.app = app;
	}

	public IScriptObject getScriptObject()
	{
		// Created once per plugin instance; the provider keeps a reference to this plugin, so it
		// reads the current `app` on each call rather than a copy.
		if (provider == null)
		{
			provider = new MultiFileUploaderProvider(this);
		}
		return provider;
	}

	public IClientPluginAccess getApp()
	{
		return app;
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#getImage()
	 */
	public Icon getImage()
	{
		// The icon is resolved relative to the `Utils` class's package, and a missing resource
		// yields no icon instead of an error.
		final URL url = Utils.class.getResource("multifile.png");
		if (url != null)
		{
			return new ImageIcon(url);
		}
		return null;
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#getName()
	 */
	public String getName()
	{
		return "MultiFileUploader";
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#getProperties()
	 */
	public Properties getProperties()
	{
		Properties props = new Properties();
		props.put("display_name", getName());
		return props;
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#load()
	 */
	public void load() throws PluginException
	{
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#unload()
	 */
	public void unload() throws PluginException
	{
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent event)
	{
	}

	/**
	 * @see com.servoy.j2db.plugins.IPlugin#getRequiredPropertyNames()
	 */
	public Map<String, String> getRequiredPropertyNames()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IServerPlugin#initialize(com.servoy.j2db.plugins.IServerAccess)
	 */
	public void initialize(IServerAccess serverAccess) throws PluginException
	{
		MultiFileUploaderService service = new MultiFileUploaderService(serverAccess.getSettings());
		// This name must match the one that `BehaviorProvider` and `MultiFileUploaderProvider`
		// pass to `getServerService`, or their lookups fail.
		serverAccess.registerRMIService("net.galsavex.servoy.multifileuploader", service);
		// "multifile" is the path segment the provider opens as
		// `../servoy-service/multifile/uploader.html`.
		serverAccess.registerWebService("multifile", new MultiFileUploaderServlet(service));
	}
	
	public PreferencePanel[] getPreferencePanels()
	{
		return null;
	}
}
