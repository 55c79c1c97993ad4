/*
 * Holds one service's declaration, read once in the constructor from that service's JSON object.
 * It also converts the parameters a script gives to the types the declaration names. The params
 * and returns maps store each type as text, and an absent "params" or "returns" gives an empty
 * map, so checkParams never meets a null map. checkParams passes undeclared parameters through
 * unchanged. A failed conversion becomes an IllegalArgumentException naming the parameter, the
 * service and the type.
 */
package net.galsavex.servoy.plugin.velocityreport.server;

import com.servoy.j2db.plugins.IClientPluginAccess;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.galsavex.servoy.plugin.velocityreport.util.Utils;

import org.json.JSONObject;

/**
 * A service as the config file declares it:
 * { "url": ..., "params": { name: type }, "returns": { key: type }, "serverSide": false,
 * "binaryResult": false, "defaultResultKey": "result" }.
 */
public class ServiceConfig implements IServiceConfig {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String url;
	private final HashMap<String, Serializable> params;
	private final HashMap<String, Serializable> returns;
	private final boolean serverSide;
	private final boolean binaryResult;
	private final String defaultResultKey;

	public ServiceConfig(String name, JSONObject json) {
		this.name = name;
		// A missing "url" leaves null; HttpClientRunnable reports that as a service with no url.
		this.url = json.optString("url", null);
		this.params = types(json.optJSONObject("params"));
		this.returns = types(json.optJSONObject("returns"));
		// optBoolean gives false when the key is absent or its value does not read as a boolean.
		this.serverSide = json.optBoolean("serverSide");
		this.binaryResult = json.optBoolean("binaryResult");
		// Without "defaultResultKey", text and binary results land under "result".
		this.defaultResultKey = json.optString("defaultResultKey", "result");
	}

	private static HashMap<String, Serializable> types(JSONObject json) {
		HashMap<String, Serializable> map = new HashMap<String, Serializable>();
		if (json != null) {
			for (String key : json.keySet()) {
				// A value that is not a string is kept as its text; a nested object, for example,
				// becomes its JSON text.
				map.put(key, json.get(key).toString());
			}
		}
		return map;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, Serializable> getParams() {
		return params;
	}

	public Map<String, Serializable> getReturns() {
		return returns;
	}

	public boolean isServerSide() {
		return serverSide;
	}

	public boolean isBinaryResult() {
		return binaryResult;
	}

	public String getDefaultResultKey() {
		return defaultResultKey;
	}

	/**
	 * Each given parameter that is declared gets its declared type; a value that does not convert
	 * throws.
	 */
	public HashMap<String, Serializable> checkParams(HashMap<String, Serializable> values, boolean isServerSide, int clientType, IClientPluginAccess app) throws Exception {
		HashMap<String, Serializable> checked = new HashMap<String, Serializable>();
		if (values != null) {
			for (Map.Entry<String, Serializable> e : values.entrySet()) {
				// An undeclared parameter is copied as given. For example, {a: "1"} stays "1" with
				// params {}, but becomes 1L with params {a: "integer"}.
				Serializable type = params.get(e.getKey());
				try {
					// Utils.convert compares the type trimmed and in lower case, so "Integer "
					// works too.
					checked.put(e.getKey(), type == null ? e.getValue() : Utils.convert(e.getValue(), type.toString()));
				} catch (Exception ex) {
					throw new IllegalArgumentException("Parameter " + e.getKey() + " of service " + name + " is not a " + type + ": " + e.getValue(), ex);
				}
			}
		}
		return checked;
	}
}
