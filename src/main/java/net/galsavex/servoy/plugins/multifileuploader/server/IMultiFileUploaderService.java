package net.galsavex.servoy.plugins.multifileuploader.server;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Service of the plugin on the server, registered as "net.galsavex.servoy.multifileuploader".
 */
public interface IMultiFileUploaderService extends Remote
{
	/**
	 * @param clientId the id of the calling client
	 * @return the folder on the server the files are uploaded into
	 */
	public String getUploadFolder(String clientId) throws RemoteException;
}
