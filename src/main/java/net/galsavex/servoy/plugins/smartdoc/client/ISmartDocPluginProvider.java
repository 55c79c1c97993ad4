/*
 * Lets a submit worker reach the server service, the client, the stop flag and the script
 * callbacks stored under each submit id.
 */
package net.galsavex.servoy.plugins.smartdoc.client;

import com.servoy.j2db.plugins.IClientPluginAccess;

import net.galsavex.servoy.plugins.smartdoc.server.ISmartDocServerService;

public interface ISmartDocPluginProvider {

	public ISmartDocServerService getService();
	
	public void callback(SubmitResult result, Long id);
	public void removeCallback(Long id);
	
	public IClientPluginAccess getApp();

	public boolean isProcessStopped();

}
