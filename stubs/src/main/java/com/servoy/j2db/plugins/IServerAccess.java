// Stand-in for the host's API: what the server gives its plug-ins.
package com.servoy.j2db.plugins;

import java.rmi.Remote;
import java.util.Properties;

public interface IServerAccess
{
	Properties getSettings();

	void registerRMIService(String name, Remote service);

	void registerWebService(String name, Object servlet);

	boolean isServerProcess(String clientId);

	boolean isAuthenticated(String clientId);
}
