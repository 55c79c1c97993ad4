package net.galsavex.servoy.plugin.velocityreport.server;

import com.servoy.j2db.plugins.IClientPluginAccess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A service declared in the solution's config.
 */
public interface IServiceConfig extends Serializable {

	String getName();

	/**
	 * Absolute, or relative to the server URL.
	 */
	String getUrl();

	/**
	 * Parameter name to type (string, number, integer, boolean, date).
	 */
	Map<String, Serializable> getParams();

	/**
	 * Result key to type (string, number, integer, boolean, date, json, xml, bytes).
	 */
	Map<String, Serializable> getReturns();

	boolean isServerSide();

	boolean isBinaryResult();

	String getDefaultResultKey();

	/**
	 * Converts the given parameters to their declared types.
	 */
	HashMap<String, Serializable> checkParams(HashMap<String, Serializable> params, boolean serverSide, int clientType, IClientPluginAccess app) throws Exception;
}
