/*
 * Registers the JWE plugin with the Servoy client by reporting its display name and icon and
 * handing out a lazily created JWEProvider as the script object. The load, unload, initialize and
 * property-change callbacks are empty, so that provider is the only state the plugin keeps.
 */
package net.galsavex.servoy.plugins.nimbus.jwe;

import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.scripting.IScriptable;

import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JWEPlugin implements IClientPlugin
{
    public static final String PLUGIN_NAME = "JWE";

    /**
     * Created on the first getScriptObject call and reused afterwards, so every later call returns
     * the same instance.
     */
    private IScriptable provider = null;

    @Override
    public Properties getProperties()
    {
        Properties props = new Properties();
        props.put("display_name", getName());
        return props;
    }

    @Override
    public void load() throws PluginException
    {

    }

    @Override
    public void unload() throws PluginException
    {

    }

    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
    }

    @Override
    public void initialize(IClientPluginAccess application) throws PluginException
    {

    }

    @Override
    public IScriptable getScriptObject()
    {
        if (this.provider == null)
            this.provider = new JWEProvider();
        return this.provider;
    }

    @Override
    public Icon getImage()
    {
        // Resolved relative to this class's package; if the resource is absent, getImage returns
        // null instead of failing.
        URL iconUrl = this.getClass().getResource("jwe.png");
        if (iconUrl != null)
            return new ImageIcon(iconUrl);
        return null;
    }

    @Override
    public String getName()
    {
        return PLUGIN_NAME;
    }
}
