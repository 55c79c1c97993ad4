/*
 * Exposes script-callable factories for response, cookie and multipart objects, and sends service
 * calls and multipart posts to a server plugin that getService looks up lazily through the client.
 * invokeService resolves a service configuration and turns script parameters into a serializable
 * map. It then runs a ServiceInvoker in one of two ways: inline when no callback is given,
 * returning a Scriptable, or on the client executor, which hands the result to the callback.
 * postMimeRequest uses the same split with MultipartPostInvoker. js_getConfig caches the
 * configuration Scriptable and reloads it only when the service reports a new last-modified stamp.
 * Many methods return null rather than failing when input is empty or the service cannot be
 * reached.
 */
package net.galsavex.servoy.plugin.velocity;

import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.util.Debug;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsavex.plugin.velocityreport.org.json.JSONObject;
import net.galsavex.plugin.velocityreport.org.json.XML;
import net.galsavex.servoy.plugin.velocityreport.BaseScriptObject;
import net.galsavex.servoy.plugin.velocityreport.IPrefixStringProvider;
import net.galsavex.servoy.plugin.velocityreport.server.IServiceConfig;
import net.galsavex.servoy.plugin.velocityreport.server.IVelocityReportPlugin;
import net.galsavex.servoy.plugin.velocityreport.util.HttpClientRunnable;
import net.galsavex.servoy.plugin.velocityreport.util.HttpSessionRequester;
import net.galsavex.servoy.plugin.velocityreport.util.Utils;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

public class VelocityProvider extends BaseScriptObject implements IPrefixStringProvider {
	/**
	 * Used by the bytes and file overloads whose caller gives no mime type.
	 */
	private static final String DEFAULT_BYTE_MIMETYPE = "application/octet-stream";

	/**
	 * Stays null with the no-argument constructor, so methods that reach plugin.getApp() need the
	 * constructor that takes a plugin.
	 */
	private final VelocityPlugin plugin;
	/**
	 * Filled by getService on first success and then kept; while the lookup fails it stays null,
	 * so every later call tries the lookup again.
	 */
	private IVelocityReportPlugin service;
	/**
	 * Cached result of js_getConfig; configLastModified holds the service stamp it was built from,
	 * with -1 meaning it has never been loaded.
	 */
	private Scriptable config;
	private long configLastModified = -1L;

	public VelocityProvider() {
		this.plugin = null;
	}

	public VelocityProvider(VelocityPlugin plugin) {
		this.plugin = plugin;
	}

	public ResponseObject js_createResponse(Scriptable context) {
		return js_createResponse(context, null, false);
	}

	public ResponseObject js_createResponse(Scriptable context, String template) {
		return js_createResponse(context, template, false);
	}

	/**
	 * Returns null when context is null; template may be null, as the one-argument overload passes
	 * it.
	 */
	public ResponseObject js_createResponse(Scriptable context, String template, boolean inline) {
		if (context != null) {
			ResponseObject ro = new ResponseObject(context, plugin.getApp());
			ro.setTemplate(template);
			ro.setInline(inline);
			return ro;
		}
		return null;
	}

	/**
	 * A null or empty URL gives null instead of a redirect; the forward factory below follows the
	 * same rule.
	 */
	public ResponseObject js_createRedirectResponse(String url) {
		if (Utils.isNotEmpty(url)) {
			return new ResponseObject(url, ResponseObject.ResponseType.REDIRECT);
		}
		return null;
	}

	public ResponseObject js_createForwardResponse(String url) {
		if (Utils.isNotEmpty(url)) {
			return new ResponseObject(url, ResponseObject.ResponseType.FORWARD);
		}
		return null;
	}

	public ResponseObject js_createBytesResponse(byte[] bytes) {
		return js_createBytesResponse(bytes, DEFAULT_BYTE_MIMETYPE);
	}

	public ResponseObject js_createBytesResponse(byte[] bytes, String mimeType) {
		if (bytes != null) {
			return new ResponseObject(bytes, mimeType);
		}
		return null;
	}

	public ResponseObject js_createFileResponse(Object o) {
		return js_createFileResponse(o, DEFAULT_BYTE_MIMETYPE, false);
	}

	public ResponseObject js_createFileResponse(Object o, boolean deleteAfterServe) {
		return js_createFileResponse(o, DEFAULT_BYTE_MIMETYPE, deleteAfterServe);
	}

	public ResponseObject js_createFileResponse(Object o, String mimeType) {
		return js_createFileResponse(o, mimeType, false);
	}

	/**
	 * Utils.unwrapFile turns the script argument into a File; when that gives null no response is
	 * built.
	 */
	public ResponseObject js_createFileResponse(Object o, String mimeType, boolean deleteAfterServe) {
		File f = Utils.unwrapFile(o);
		if (f != null) {
			return new ResponseObject(f, mimeType, deleteAfterServe, plugin.getApp());
		}

		return null;
	}

	/**
	 * The error overloads always build a response and pass null for any message, link or exception
	 * that was left out.
	 */
	public ResponseObject js_createErrorResponse(int errorCode) {
		return new ResponseObject(errorCode, null, null, null);
	}

	public ResponseObject js_createErrorResponse(int errorCode, String errorMessage) {
		return new ResponseObject(errorCode, errorMessage, null, null);
	}

	public ResponseObject js_createErrorResponse(int errorCode, String errorMessage, String errorLink) {
		return new ResponseObject(errorCode, errorMessage, errorLink, null);
	}

	public ResponseObject js_createErrorResponse(int errorCode, String errorMessage, String errorLink, Object errorException) {
		return new ResponseObject(errorCode, errorMessage, errorLink, errorException);
	}

	/**
	 * Both name and value must be non-empty, otherwise no cookie is made.
	 */
	public Cookie js_createCookie(String name, String value) {
		if (Utils.isNotEmpty(name) && Utils.isNotEmpty(value)) return new Cookie(name, value);
		return null;
	}

	public MimeMultipart js_createMimeMultipart() {
		// The multipart is built with a reference to this provider.
		return new MimeMultipart(this);
	}

	public String js_postMimeRequest(String URL, MimeMultipart parts) {
		return js_postMimeRequest(URL, parts, null, null, null);
	}

	public String js_postMimeRequest(String URL, MimeMultipart parts, String user) {
		return js_postMimeRequest(URL, parts, null, user, null);
	}

	public String js_postMimeRequest(String URL, MimeMultipart parts, String user, String pass) {
		return js_postMimeRequest(URL, parts, null, user, pass);
	}

	public String js_postMimeRequest(String URL, MimeMultipart parts, Function callback) {
		return js_postMimeRequest(URL, parts, callback, null, null);
	}

	public String js_postMimeRequest(String URL, MimeMultipart parts, Function callback, String user) {
		return js_postMimeRequest(URL, parts, callback, user, null);
	}

	/**
	 * The callback picks the mode. With a null callback the post runs on the caller's thread and
	 * its response string is returned. Otherwise it is queued on the client executor, null is
	 * returned at once, and the callback later gets the response and any exception. An empty URL,
	 * null parts, or a missing app or service also give null; an exception thrown while starting
	 * is logged and rethrown wrapped in a RuntimeException.
	 */
	public String js_postMimeRequest(String URL, MimeMultipart parts, Function callback, String user, String pass) {
		if (Utils.isNotEmpty(URL) && parts != null) {
			boolean sync = (callback == null);
			if (getApp() == null || getService() == null) {
				return null;
			}
			MultipartPostInvoker mpi = new MultipartPostInvoker(URL, parts, callback, user, pass);
			try {
				if (!sync) {
					getApp().getExecutor().execute(mpi);
					return null;
				} else {
					mpi.run();
					return mpi.getResponse();
				}
			} catch (Exception ex) {
				Debug.error(ex);
				throw new RuntimeException(ex);
			}
		}
		return null;
	}

	public Scriptable js_invokeService(String serviceName) {
		return invokeService(serviceName, null, null);
	}

	public Scriptable js_invokeService(String serviceName, Scriptable params) {
		return invokeService(serviceName, params, null);
	}

	public Scriptable js_invokeService(String serviceName, Scriptable params, Function callback) {
		return invokeService(serviceName, params, callback);
	}

	/**
	 * The cached Scriptable is reused only while the service's stamp for this client equals the
	 * stored one. For example, with stored stamp 5, a reported 5 returns the cache and a reported
	 * 6 reloads it. The map is converted with Utils.createScriptableFromMap and the new stamp is
	 * stored. Any exception is logged and null is returned.
	 */
	public Scriptable js_getConfig() {
		IVelocityReportPlugin service = getService();
		if (service != null) {
			try {
				String clientID = getApp().getClientID();
				if (config != null) {
					if (configLastModified == service.getConfigLastModified(clientID)) {
						return config;
					}
				}
				Map<String, Serializable> map = service.getConfig(getApp().getClientID(), getApp().getSolutionName());
				config = Utils.createScriptableFromMap(map, true);
				configLastModified = service.getConfigLastModified(clientID);
				return config;
			} catch (Exception ex) {
				Debug.error(ex);
			}
		}
		return null;
	}

	/**
	 * Returns false for an empty id, a missing service, no server URL or any exception; otherwise
	 * HttpSessionRequester gives the answer.
	 */
	public boolean js_isSessionValid(String sessionID) {
		if (Utils.isNotEmpty(sessionID)) {
			IVelocityReportPlugin service = getService();
			if (service != null) {
				try {
					String clientID = getApp().getClientID();
					String serverURL = service.getServerURL(clientID);
					// Only in the developer, a missing server URL falls back to a local address on
					// port 8080.
					if (serverURL == null && getApp().isInDeveloper()) {
						serverURL = "http://localhost:8080/";
					}
					if (serverURL == null) {
						return false;
					}

					if (!serverURL.endsWith("/")) {
						serverURL += "/";
					}
					String url = serverURL + "velocity-session/";

					HttpSessionRequester requester = new HttpSessionRequester(url);
					return requester.checkSession(sessionID);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		}
		return false;
	}

	/**
	 * Public core behind the js_invokeService overloads. The script parameters are converted
	 * against the parameter definitions of the service config before the invoker is built. A null
	 * callback means the call runs inline and its Scriptable is returned; otherwise it is queued
	 * and null is returned.
	 */
	public Scriptable invokeService(String serviceName, Scriptable params, Function callback) {
		if (Utils.isNotEmpty(serviceName)) {
			if (getApp() == null || getService() == null) {
				return null;
			}
			try {
				boolean sync = (callback == null);
				IServiceConfig sc = getService().getServiceConfig(getApp().getClientID(), getApp().getSolutionName(), serviceName);
				HashMap<String, Serializable> map = Utils.getSerializableMapFromScriptable(params, getApp(), sc.getParams());
				ServiceInvoker si = new ServiceInvoker(sc, callback, serviceName, map, sync);
				if (!sync) {
					getApp().getExecutor().execute(si);
					return null;
				} else {
					si.run();
					return si.getResponse();
				}
			} catch (Exception ex) {
				Debug.error(ex);
				try {
					// On failure the result has the same shape as a normal reply, a map holding
					// only "exception". It goes to the callback when there is one, else it is
					// returned. If even this fails, null is returned.
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("exception", Utils.makeObject(ex, "Exception", getApp()));
					Scriptable s = Utils.createScriptableFromMap(map);
					if (callback != null) {
						FunctionDefinition fd = new FunctionDefinition(callback);
						fd.execute(getApp(), new Object[] { s }, true);
						return null;
					}
					return s;
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}

	@Override
	public Class[] getAllReturnedTypes() {
		// Lists the classes of the objects the factory methods hand back to scripts.
		return new Class[] { ResponseObject.class, Cookie.class, MimeMultipart.class };
	}

	@Override
	public String getStringIfPrefix(String value) {
		if (Utils.isNotEmpty(value)) {
			if (value.toLowerCase().startsWith("i18n:")) {
				String key = value.substring(5);
				try {
					value = plugin.getApp().getI18NMessage(key, null);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		}
		return value;
	}

	private IClientPluginAccess getApp() {
		return plugin.getApp();
	}

	/**
	 * Looks up the server plugin by its registered name; a failure is logged and null is returned.
	 */
	private IVelocityReportPlugin getService() {
		if (service == null && getApp() != null) {
			try {
				service = (IVelocityReportPlugin) plugin.getApp().getServerService("net.galsavex.servoy.plugin.velocityreport");
			} catch (Exception ex) {
				Debug.error("Server plugin for VelocityReport is unreachable!", ex);
			}
		}
		return service;
	}

	/* ============ Inner classes to invoke service requests ============ */
	private class ServiceInvoker implements Runnable {
		private final IServiceConfig sc;
		private final FunctionDefinition callback;
		private final String serviceName;
		private final boolean sync;
		/**
		 * Replaced in run by the map that sc.checkParams returns.
		 */
		private HashMap<String, Serializable> params;
		/**
		 * Text reply from the HTTP path, converted to JSON text if it was XML; getResponse prefers
		 * it over resultMap when it is non-empty.
		 */
		private String jsonResult;
		private Exception exception;
		/**
		 * Set by the server-side path or by a binary HTTP reply; read by getResponse only when
		 * jsonResult is empty.
		 */
		private Map<String, Serializable> resultMap;

		public ServiceInvoker(IServiceConfig sc, Function func, String serviceName, HashMap<String, Serializable> params, boolean sync) {
			super();
			this.sc = sc;
			// The script function is wrapped once here, so the async run can call it later from
			// the executor thread.
			this.callback = (func != null) ? new FunctionDefinition(func) : null;
			this.serviceName = serviceName;
			this.params = params;
			this.sync = sync;
		}

		/**
		 * Base URL comes from the application's server URL plus "/", or else from the service. If
		 * both fail, serverURL stays null. Errors are kept in exception rather than thrown, so getResponse
		 * can report them. The callback fires only for asynchronous calls.
		 */
		@Override
		public void run() {
			String serverURL = null;
			URL url = null;
			try {
				url = getApp().getServerURL();
			} catch (Exception ex) {
				// ignored
			}
			if (url != null) {
				serverURL = url.toString() + "/";
			} else {
				try {
					serverURL = getService().getServerURL(getApp().getClientID());
				} catch (Exception ex) {
					// ignored
				}
			}

			// A missing config is recorded rather than thrown, so an async caller still gets a
			// callback holding the error.
			if (sc == null) {
				exception = new RuntimeException("No service found!");
			} else {
				// in the developer the client type 4 is used
				int clientType = getApp().isInDeveloper() ? IClientPluginAccess.HEADLESS_CLIENT : getApp().getApplicationType();
				// Server-side services return a map straight from the server plugin; the others
				// are fetched over HTTP from serverURL by HttpClientRunnable.
				if (sc.isServerSide()) {
					try {
						params = sc.checkParams(params, sc.isServerSide(), clientType, getApp());
						resultMap = getService().invokeService(getApp().getClientID(), getApp().getSolutionName(), serviceName, serverURL, params);
					} catch (Exception ex) {
						exception = ex;
					}
				} else {
					try {
						params = sc.checkParams(params, sc.isServerSide(), clientType, getApp());
						HttpClientRunnable httpClient = new HttpClientRunnable(serverURL, sc, params);
						byte[] result = httpClient.execute();
						boolean binary = sc.isBinaryResult();
						if (result != null) {
							// The bytes are decoded as UTF-8 even for binary services, so the text
							// can be checked for markup.
							String json = new String(result, "UTF-8");
							if (Utils.isNotEmpty(json)) {
								json = json.trim();
								// A reply that starts like XML, a JSON object or a JSON array
								// overrides the binary flag. For example, a binary service
								// answering {"error":1} is handled as text.
								if (json.startsWith("<") || json.startsWith("{") || json.startsWith("[")) {
									binary = false;
								}
							}
							// Raw bytes are stored under the config's default result key.
							if (sc.isBinaryResult() && binary) {
								String key = sc.getDefaultResultKey();
								resultMap = new HashMap<String, Serializable>();
								resultMap.put(key, result);
							} else if (Utils.isNotEmpty(json)) {
								json = json.trim();
								if (json.startsWith("<")) {
									JSONObject jsonObject = XML.toJSONObject(json);
									jsonResult = jsonObject.toString();
								}
								jsonResult = json;
							}
						}
						// XML text is converted to a JSON string here with XML.toJSONObject,
						// before getResponse parses it.
						if (Utils.isNotEmpty(jsonResult)) {
							jsonResult = jsonResult.trim();
							if (jsonResult.startsWith("<")) {
								JSONObject jsonObject = XML.toJSONObject(jsonResult);
								jsonResult = jsonObject.toString();
							}
						} else {
							// Having neither text nor a map counts as a failure and is recorded in
							// exception.
							if (resultMap == null) {
								throw new RuntimeException("Call to service " + sc.getName() + " did not return a result");
							}
						}
					} catch (Exception ex) {
						exception = ex;
					}
				}
			}
			// Only async runs fire the callback; a sync caller reads getResponse itself.
			if (!sync) {
				doCallback();
			}
		}

		public Object[] getArguments() {
			return new Object[] { getResponse() };
		}

		/**
		 * With no text reply, each resultMap value is converted with the type that sc.getReturns
		 * declares for its key. Keys with no declared type pass through unchanged, except
		 * "exception", which becomes an Exception object. Any recorded exception is added last
		 * under "exception", so it overrides a server-sent one.
		 */
		public Scriptable getResponse() {
			if (Utils.isEmpty(jsonResult)) {
				Map<String, Object> map = new HashMap<String, Object>();
				if (Utils.isNotEmpty(resultMap)) {
					Map<String, Serializable> returns = sc.getReturns();
					for (String key : resultMap.keySet()) {
						Serializable value = resultMap.get(key);
						Object type = returns.get(key);
						if (type != null) {
							try {
								map.put(key, Utils.makeObject(value, type.toString(), getApp()));
							} catch (Exception ex) {
								exception = ex;
							}
						} else {
							if ("exception".equalsIgnoreCase(key)) {
								try {
									map.put("exception", Utils.makeObject(value, "Exception", getApp()));
								} catch (Exception ex) {
									// ignored
								}
							} else {
								map.put(key, value);
							}
						}
					}
				}
				if (exception != null) {
					try {
						map.put("exception", Utils.makeObject(exception, "Exception", getApp()));
					} catch (Exception ex) {
						// ignored
					}
				}
				return Utils.createScriptableFromMap(map, true);
			} else {
				return Utils.createScriptableFromMap(createMapFromJSON(jsonResult.trim(), exception), true);
			}
		}

		/**
		 * Text that is neither an object nor an array is first tried inside braces, so "a: 1"
		 * becomes {a: 1}. If that fails, the whole text is quoted under the default result key, so
		 * hello with key "result" becomes { result: "hello" }. With no key, the parse error is
		 * rethrown and caught below. An array is wrapped as { data: [...] }.
		 */
		public Map<String, Object> createMapFromJSON(String json, Exception except) {
			Map<String, Object> map = new HashMap<String, Object>();

			try {
				JSONObject jso = null;
				if (!(json.startsWith("{") || json.startsWith("["))) {
					String jsonPlus = "{" + json + "}";
					Exception jsoEx = null;
					try {
						jso = new JSONObject(jsonPlus);
					} catch (Exception ex) {
						jsoEx = ex;
					}
					if (jso == null) {
						String key = sc.getDefaultResultKey();
						if (Utils.isNotEmpty(key)) {
							jsonPlus = "{ " + key + ": " + JSONObject.quote(json) + " }";
							jso = new JSONObject(jsonPlus);
						} else {
							throw jsoEx;
						}
					}
				} else {
					if (json.startsWith("{")) {
						jso = new JSONObject(json);
					} else {
						jso = new JSONObject("{ data: " + json + " }");
					}
				}
				// With no declared returns, the raw text goes under "data". One JSON or XML return
				// puts the whole object under "data". Otherwise each declared key found in the
				// reply is converted by its type; for {total: "Number"} and {"total":3,"x":1},
				// only total is kept. With several returns, a failed conversion is recorded and
				// null results are dropped.
				Map<String, Serializable> returns = sc.getReturns();
				if (returns != null && returns.size() > 0) {
					// with a single return property of type JSON or XML,
					// the whole result is put under "data"
					if (returns.size() == 1) {
						for (String key : returns.keySet()) {
							String value = returns.get(key).toString();
							if ("json".equalsIgnoreCase(value) || "xml".equalsIgnoreCase(value)) {
								map.put("data", jso.toMap());
							} else if (jso.has(key)) {
								map.put(key, Utils.makeObject(jso.get(key), value, getApp()));
							}
						}
					} else {
						for (String key : returns.keySet()) {
							if (jso.has(key)) {
								Object o = jso.get(key);
								String type = returns.get(key).toString();
								try {
									o = Utils.makeObject(o, type, getApp());
									if (o != null) {
										map.put(key, o);
									}
								} catch (Exception ex) {
									except = ex;
								}
							}
						}
					}
					if (jso.has("exception")) {
						Object o = jso.get("exception");
						o = Utils.makeObject(o, "Exception", getApp());
						if (o != null) {
							map.put("exception", o);
						}
					}
				} else {
					map.put("data", json);
				}
			} catch (Exception ex) {
				except = ex;
			}
			// A recorded error, whether passed in or caught during parsing, replaces any
			// "exception" taken from the reply.
			if (except != null) {
				try {
					map.put("exception", Utils.makeObject(except, "Exception", getApp()));
				} catch (Exception ex) {
					// ignored
				}
			}

			return map;
		}

		/**
		 * The callback runs on the executor thread, so its errors are logged rather than passed to
		 * the caller.
		 */
		private void doCallback() {
			if (callback != null) {
				try {
					callback.execute(getApp(), getArguments(), true);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		}
	}

	/**
	 * Carries one multipart POST to the server plugin. The parts list and the related flag are
	 * read from the MimeMultipart when the object is built. run fills response and exception. The
	 * callback gets both, while a sync caller sees only the response string, which is left null
	 * when the post fails.
	 */
	private class MultipartPostInvoker implements Runnable {
		private final String URL;
		private final List<Part> parts;
		private final FunctionDefinition callback;
		private final String user;
		private final String pass;
		private final boolean related;
		private String response;
		private Exception exception;

		public MultipartPostInvoker(String URL, MimeMultipart parts, Function callback, String user, String pass) {
			super();
			this.URL = URL;
			this.parts = parts.getParts();
			this.related = parts.isRelated();
			this.callback = (callback != null) ? new FunctionDefinition(callback) : null;
			this.user = user;
			this.pass = pass;
		}

		@Override
		public void run() {
			try {
				// A failure is logged and kept for the callback instead of being thrown, so
				// response stays null.
				response = getService().postMultiPart(getApp().getClientID(), URL, parts, related, user, pass);
			} catch (Exception ex) {
				Debug.error(ex);
				exception = ex;
			}
			if (callback != null) {
				doCallback();
			}
		}

		private void doCallback() {
			if (callback != null) {
				try {
					// Arguments are passed in the order (response, exception); exception is null
					// after a successful post.
					callback.execute(getApp(), new Object[] { response, exception }, true);
				} catch (Exception ex) {
					Debug.error(ex);
				}
			}
		}

		public String getResponse() {
			return response;
		}
	}
}
