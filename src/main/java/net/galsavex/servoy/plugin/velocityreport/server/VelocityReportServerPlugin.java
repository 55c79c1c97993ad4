/*
 * Registers itself as an RMI service on initialize, then answers client calls. The solution's
 * config JSON is read fresh from disk on each request, and service declarations are built from its
 * "services" object. The plug-in calls server-side services over HTTP and maps their responses
 * into result maps. It also posts multipart parts to a URL. The solutions map ties each client id
 * to the solution it last asked the config of, so getConfigLastModified only gives a time after
 * getConfig has run for that client. Both settings are read on each call and are not cached here.
 */
package net.galsavex.servoy.plugin.velocityreport.server;

import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.plugins.IServerPlugin;
import com.servoy.j2db.plugins.PluginException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import net.galsavex.plugin.velocityreport.org.json.JSONArray;
import net.galsavex.plugin.velocityreport.org.json.JSONObject;
import net.galsavex.plugin.velocityreport.org.json.XML;
import net.galsavex.servoy.plugin.velocity.Part;
import net.galsavex.servoy.plugin.velocityreport.util.HttpClientRunnable;
import net.galsavex.servoy.plugin.velocityreport.util.Utils;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 * Server side of the Velocity plug-in. The config of a solution is the JSON file SOLUTION.json in
 * the folder that setting velocityreport.configFolder names; its "services" object declares the
 * services. Setting velocityreport.serverURL is the server's URL as clients reach it.
 */
public class VelocityReportServerPlugin implements IServerPlugin, IVelocityReportPlugin {

	public static final String SERVICE_NAME = "net.galsavex.servoy.plugin.velocityreport";
	public static final String CONFIG_FOLDER = "velocityreport.configFolder";
	public static final String SERVER_URL = "velocityreport.serverURL";

	/**
	 * Set in initialize; every method that reads a setting needs initialize to have run first.
	 */
	private IServerAccess app;
	/**
	 * The solution each client last asked the config of.
	 */
	private final Map<String, String> solutions = new ConcurrentHashMap<String, String>();

	public void initialize(IServerAccess app) throws PluginException {
		this.app = app;
		// Clients look this object up by SERVICE_NAME.
		app.registerRMIService(SERVICE_NAME, this);
	}

	public Properties getProperties() {
		Properties props = new Properties();
		props.put("display_name", "VelocityReport");
		return props;
	}

	public void load() throws PluginException {
	}

	public void unload() throws PluginException {
	}

	public Map<String, String> getRequiredPropertyNames() {
		Map<String, String> names = new HashMap<String, String>();
		names.put(CONFIG_FOLDER, "Folder of the solutions' config files (SOLUTION.json)");
		names.put(SERVER_URL, "URL of this server as the clients reach it");
		return names;
	}

	private File getConfigFile(String solutionName) throws RemoteException {
		String folder = app.getSettings().getProperty(CONFIG_FOLDER);
		if (Utils.isEmpty(folder)) {
			throw new RemoteException("Setting " + CONFIG_FOLDER + " is not set");
		}
		// The folder setting is trimmed and the file is named after the solution: folder "/cfg "
		// and solution "crm" give /cfg/crm.json.
		return new File(folder.trim(), solutionName + ".json");
	}

	private JSONObject readConfig(String solutionName) throws RemoteException {
		File file = getConfigFile(solutionName);
		try {
			return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (Exception ex) {
			throw new RemoteException("Cannot read config " + file, ex);
		}
	}

	public long getConfigLastModified(String clientID) throws RemoteException {
		String solutionName = solutions.get(clientID);
		// -1 means this client has not asked for a config yet; File.lastModified gives 0 when the
		// file does not exist.
		return solutionName == null ? -1L : getConfigFile(solutionName).lastModified();
	}

	public Map<String, Serializable> getConfig(String clientID, String solutionName) throws RemoteException {
		// The solution is recorded before the read, so even a failed read makes this solution the
		// client's last one.
		solutions.put(clientID, solutionName);
		// toMap turns nested objects and arrays into maps and lists; each top-level value is then
		// cast to Serializable.
		return toSerializableMap(readConfig(solutionName).toMap());
	}

	public String getServerURL(String clientID) throws RemoteException {
		return app.getSettings().getProperty(SERVER_URL);
	}

	public IServiceConfig getServiceConfig(String clientID, String solutionName, String serviceName) throws RemoteException {
		org.json.JSONObject services = readConfig(solutionName).optJSONObject("services");
		// A missing "services" object, a missing service, or an entry that is not an object all
		// give null.
		if (services == null || services.optJSONObject(serviceName) == null) {
			return null;
		}
		return new ServiceConfig(serviceName, services.getJSONObject(serviceName));
	}

	/**
	 * Calls a server-side service over HTTP and gives its result as a map: a JSON object's (or
	 * XML's) keys, or all of it under the one declared json/xml return; a JSON array under "data";
	 * other text or a binary result under the default result key.
	 */
	public Map<String, Serializable> invokeService(String clientID, String solutionName, String serviceName, String serverURL, HashMap<String, Serializable> params) throws RemoteException {
		// The config is read again on each invocation, so edits to the file apply to the next
		// call.
		IServiceConfig sc = getServiceConfig(clientID, solutionName, serviceName);
		if (sc == null || !sc.isServerSide()) {
			throw new RemoteException("No server-side service " + serviceName);
		}
		byte[] result;
		try {
			result = new HttpClientRunnable(serverURL, sc, params).execute();
		} catch (IOException ex) {
			throw new RemoteException(ex.getMessage(), ex);
		}
		// The trimmed text is used only to sniff the body's shape and as the text result; a binary
		// result keeps the raw, untrimmed bytes.
		String text = new String(result, StandardCharsets.UTF_8).trim();
		// The shape is chosen by the first character: "<" for XML, "{" for an object, "[" for an
		// array.
		boolean structured = text.startsWith("<") || text.startsWith("{") || text.startsWith("[");
		Map<String, Serializable> map = new HashMap<String, Serializable>();
		// Bytes are stored only when the service is declared binary and the body does not look
		// structured. A binary service whose body starts with "{" is parsed as JSON instead.
		if (sc.isBinaryResult() && !structured) {
			map.put(sc.getDefaultResultKey(), result);
		} else if (text.startsWith("[")) {
			map.put("data", (Serializable) new JSONArray(text).toList());
		} else if (structured) {
			Map<String, Object> json = (text.startsWith("<") ? XML.toJSONObject(text) : new JSONObject(text)).toMap();
			Map<String, Serializable> returns = sc.getReturns();
			// With returns {"doc": "json"}, body {"a":1} gives {doc: {a:1}}. With returns {"doc":
			// "json", "n": "integer"}, the same body gives {a:1}, because the check only applies
			// to a single declared return.
			if (returns.size() == 1) {
				String key = returns.keySet().iterator().next();
				String type = returns.get(key).toString();
				if ("json".equalsIgnoreCase(type) || "xml".equalsIgnoreCase(type)) {
					map.put(key, toSerializableMap(json));
					return map;
				}
			}
			map.putAll(toSerializableMap(json));
		} else {
			// A plain text body that is not binary goes under the default key, trimmed.
			map.put(sc.getDefaultResultKey(), text);
		}
		return map;
	}

	/**
	 * org.json's toMap and toList give HashMap, ArrayList and serializable values.
	 */
	private static HashMap<String, Serializable> toSerializableMap(Map<String, Object> map) {
		HashMap<String, Serializable> result = new HashMap<String, Serializable>();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			result.put(e.getKey(), (Serializable) e.getValue());
		}
		return result;
	}

	/**
	 * Posts the parts as multipart/form-data, or multipart/related when related, with basic
	 * authentication when a user is given; returns the response body.
	 */
	public String postMultiPart(String clientID, String url, List<Part> parts, boolean related, String user, String pass) throws RemoteException {
		PostMethod post = new PostMethod(url);
		try {
			// The name is written out in full because Part here means the plug-in's own class.
			org.apache.commons.httpclient.methods.multipart.Part[] httpParts = new org.apache.commons.httpclient.methods.multipart.Part[parts.size()];
			for (int i = 0; i < httpParts.length; i++) {
				Part p = parts.get(i);
				// A part with bytes is sent as a file part; any other part is sent as text.
				if (p.getBytes() != null) {
					FilePart fp = new FilePart(p.getName(), new ByteArrayPartSource(p.getFileName(), p.getBytes()), p.getContentType(), null);
					// Clearing the charset keeps a charset parameter out of the binary part's
					// Content-Type header.
					fp.setCharSet(null);
					httpParts[i] = fp;
				} else {
					// The text is sent as UTF-8. The content type is replaced only when a
					// non-blank one is given; otherwise StringPart keeps its own default.
					StringPart sp = new StringPart(p.getName(), p.getText(), "UTF-8");
					if (Utils.isNotEmpty(p.getContentType())) {
						sp.setContentType(p.getContentType());
					}
					httpParts[i] = sp;
				}
			}
			// MultipartRequestEntity reports multipart/form-data with its boundary; the anonymous
			// subclass swaps only the type name, so the boundary parameter stays intact.
			post.setRequestEntity(related ? new MultipartRequestEntity(httpParts, post.getParams()) {
				@Override
				public String getContentType() {
					return super.getContentType().replace("multipart/form-data", "multipart/related");
				}
			} : new MultipartRequestEntity(httpParts, post.getParams()));
			HttpClient client = new HttpClient();
			if (Utils.isNotEmpty(user)) {
				// The credentials apply to any host and realm. Preemptive mode sends them with the
				// first request instead of waiting for a 401 challenge.
				client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
				client.getParams().setAuthenticationPreemptive(true);
			}
			int status = client.executeMethod(post);
			// The body is read before the status check so that the error message can include it.
			String body = post.getResponseBodyAsString();
			if (status < 200 || status >= 300) {
				throw new RemoteException("Post to " + url + " answered HTTP " + status + ": " + body);
			}
			return body;
		} catch (RemoteException ex) {
			throw ex;
		} catch (IOException ex) {
			throw new RemoteException(ex.getMessage(), ex);
		} finally {
			// The connection is released on every path, including exceptions.
			post.releaseConnection();
		}
	}
}
