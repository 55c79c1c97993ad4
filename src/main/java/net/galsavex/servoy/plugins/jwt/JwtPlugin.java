/*
 * Servoy client plugin entry point named JWTPlugin. Its initialize method registers the
 * BouncyCastle security provider, and getScriptObject gives scripts a JwtProvider that does the
 * JWT work. The remaining lifecycle and property callbacks do nothing, and getProperties returns
 * null.
 */
package net.galsavex.servoy.plugins.jwt;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.security.Security;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Plugin to Encode/Decode JsonObjects into JWS Strings
 *
 */
public class JwtPlugin implements IClientPlugin
{
	/**
	 * Created on the first getScriptObject call and reused afterwards, so all script access
	 * through this plugin instance shares one JwtProvider.
	 */
	private IScriptable provider;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.servoy.j2db.plugins.IPlugin#getProperties()
	 */
	public Properties getProperties()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IPlugin#load()
	 */
	public void load() throws PluginException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IPlugin#unload()
	 */
	public void unload() throws PluginException
	{
	}

	/*
	 * (non-Javadoc)
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IPlugin#getScriptObject()
	 */
	public IScriptable getScriptObject()
	{
		if (provider == null)
		{
			provider = new JwtProvider();
		}

		return provider;
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IPlugin#getImage()
	 */
	public Icon getImage()
	{
		// The icon is looked up next to this class on the classpath, and a missing JWT.png yields
		// null rather than an error.
		URL iconUrl = getClass().getResource("JWT.png");
		if (iconUrl != null)
			return new ImageIcon(iconUrl);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IPlugin#getName()
	 */
	public String getName()
	{
		return "JWTPlugin";
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.plugins.IClientPlugin#initialize(com.servoy.j2db.plugins.IClientPluginAccess)
	 */
	public void initialize(IClientPluginAccess app) throws PluginException
	{
		// Adds BouncyCastle to the JVM-wide provider list. If a provider with the same name is
		// already installed, Security.addProvider leaves the list unchanged and returns -1, so
		// repeated initialisation does not stack copies.
		Security.addProvider(new BouncyCastleProvider());
	}
}
