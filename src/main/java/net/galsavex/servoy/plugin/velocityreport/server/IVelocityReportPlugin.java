package net.galsavex.servoy.plugin.velocityreport.server;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsavex.servoy.plugin.velocity.Part;

/**
 * The server side of the Velocity plug-in, registered as service
 * "net.galsavex.servoy.plugin.velocityreport".
 */
public interface IVelocityReportPlugin extends Remote {

	/**
	 * Last-modified time of the config file of the solution this client last asked the config of.
	 */
	long getConfigLastModified(String clientID) throws RemoteException;

	Map<String, Serializable> getConfig(String clientID, String solutionName) throws RemoteException;

	String getServerURL(String clientID) throws RemoteException;

	IServiceConfig getServiceConfig(String clientID, String solutionName, String serviceName) throws RemoteException;

	Map<String, Serializable> invokeService(String clientID, String solutionName, String serviceName, String serverURL, HashMap<String, Serializable> params) throws RemoteException;

	String postMultiPart(String clientID, String url, List<Part> parts, boolean related, String user, String pass) throws RemoteException;
}
