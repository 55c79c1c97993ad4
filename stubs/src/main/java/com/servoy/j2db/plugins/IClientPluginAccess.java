// Stand-in for the host's API: what a client gives its plug-ins.
package com.servoy.j2db.plugins;

import com.servoy.j2db.IFormManager;

import java.awt.Window;
import java.net.URL;
import java.rmi.Remote;
import java.util.concurrent.Executor;

public interface IClientPluginAccess
{
	int CLIENT = 2;
	int HEADLESS_CLIENT = 4;
	int WEB_CLIENT = 5;

	int getApplicationType();

	String getClientID();

	String getSolutionName();

	Executor getExecutor();

	Object executeMethod(String context, String methodname, Object[] arguments, boolean async) throws Exception;

	URL getServerURL();

	Remote getServerService(String name) throws Exception;

	String getI18NMessage(String key, Object[] args);

	boolean isInDeveloper();

	Window getCurrentWindow();

	/**
	 * A client that does not override this gets null in this stub, unlike Servoy, where every
	 * client gives its form manager.
	 */
	default IFormManager getFormManager()
	{
		return null;
	}
}
