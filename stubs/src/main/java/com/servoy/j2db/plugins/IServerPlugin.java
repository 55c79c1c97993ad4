// Stand-in for the host's API: a server plug-in as the host loads it.
package com.servoy.j2db.plugins;

import java.util.Map;
import java.util.Properties;

public interface IServerPlugin
{
	void initialize(IServerAccess app) throws PluginException;

	Properties getProperties();

	void load() throws PluginException;

	void unload() throws PluginException;

	Map<String, String> getRequiredPropertyNames();
}
