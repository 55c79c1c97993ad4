package net.galsavex.servoy.plugins.smartdoc.client;

import com.servoy.j2db.plugins.ClientPluginAccessProvider;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.util.Debug;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.galsavex.plugin.smartdoc.org.json.JSONArray;
import net.galsavex.plugin.smartdoc.org.json.JSONException;
import net.galsavex.plugin.smartdoc.org.json.JSONObject;
import net.galsavex.servoy.plugins.smartdoc.server.ISmartDocServerService;
import net.galsavex.servoy.plugins.smartdoc.utils.DocumentObject;
import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.QueryObject;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Exposes the scripting API. js_submit turns script parameters into documents and hands them to a
 * SmartDocSubmitWorker on the client executor; the worker reports each document back through
 * callback, using the submit id under which the script Function was stored. Queries, removals and
 * settings go to the server service together with the client ID, and remote failures are logged
 * and turned into false or null. Query results are parsed as JSON and built into script objects.
 * One stop flag is shared by all workers of this provider: each submit clears it, and
 * js_stopProcess sets it.
 */
public class SmartDocPluginProvider extends BaseScriptObject implements ISmartDocPluginProvider {

	private SmartDocPlugin plugin;
	private ISmartDocServerService service;
	/**
	 * The map is concurrent because worker threads read and remove entries while scripts add them.
	 */
	private final Map<Long,FunctionDefinition> callbacks;
	/**
	 * The value is fetched once and then reused; it is never refreshed.
	 */
	private String serverURL;
	private final AtomicBoolean processStopped;
	/**
	 * Holds the last submit id handed out, so ids increase and stay distinct within this provider.
	 */
	private final AtomicLong lastSubmit;
	/**
	 * Holds the cached Solr URL and save folder. A setter updates its cache before calling the
	 * server, so the new value is kept even if that call fails.
	 */
	private String solrServerURL;
	private String serverFolder;
	
	public SmartDocPluginProvider(SmartDocPlugin plugin) {
		this.plugin = plugin;
		callbacks = new ConcurrentHashMap<Long,FunctionDefinition>();
		processStopped = new AtomicBoolean();
		lastSubmit = new AtomicLong();
	}
	
	public String js_getVersion() {
		return PluginHelp.getString("plugin.version");
	}
	
	/**
	 * Inner submit of documents (files or simple text or urls).
	 *
	 * @param params the parameters
	 */
	public void js_submit(Scriptable params) {
		final Map<String, Object> map = SmartDocUtils.getMapFromScriptable(params);
		// A script object that cannot be read as a map submits nothing and stores no callback.
		if(map != null) {
			// The submission time in milliseconds (one past the last run's when it would repeat
			// it) identifies this run's callback for the worker.
			final Long now = new Long(lastSubmit.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis())));
			final Object callback = map.get("callback");
			// A callback that is not a script Function is ignored; the documents are still
			// processed, but nothing reports on them.
			if(callback != null && callback instanceof Function) {
				callbacks.put(now, new FunctionDefinition((Function)callback));
			}
			final IClientPluginAccess app = getApp();
			final List<DocumentObject> documents = SmartDocUtils.createDocuments(map, app.getClientID());
			// The flag is cleared before the worker starts, so an earlier js_stopProcess does not
			// end this run at its first check.
			processStopped.set(false);
			// The worker runs asynchronously, so js_submit returns before any document is sent.
			app.getExecutor().execute(new SmartDocSubmitWorker(now, documents, this));
		}
	}

	public boolean js_removeAll() {
		try {
			// If the service is unreachable, getService returns null; the exception that follows
			// is caught, and the result is false.
			return getService().removeAll(getApp().getClientID());
		} catch (Exception ex) {
			Debug.error(ex);
			return false;
		}
	}

	public boolean js_remove(Object id) {
		return js_remove(id, null);
	}

	public boolean js_remove(Object id, String fileName) {
		// A null id returns false without contacting the server; fileName may be null, as the
		// one-argument form passes it.
		if(id != null) {
			try {
				return getService().remove(getApp().getClientID(), id, fileName);
			} catch (Exception ex) {
				Debug.error(ex);
				return false;
			}
		}
		return false;
	}

	/**
	 * Query the server service.
	 *
	 * @param params the parameters
	 *
	 * @return the object
	 */
	public Object js_query(Scriptable params) {
		final Map<String, Object> map = SmartDocUtils.getMapFromScriptable(params);
		if(map != null) {
			final QueryObject queryParameters = SmartDocUtils.createQueryParameters(map);
			if(queryParameters != null) {
				try {
					final String query = queryParameters.getQuery();
					if(SmartDocUtils.isNotEmpty(query)) {
						queryParameters.setClientID(getApp().getClientID());
						// The service returns JSON text, which is converted without HTML entity
						// conversion.
						final String result = getService().query(getApp().getClientID(), queryParameters);
						// result as json
						return fromJSON(result, false);
					} else {
						// This reaches the catch below, so an empty query is logged and returns
						// null instead of raising a script error.
						throw new IllegalArgumentException("A query is a required!");
					}
				} catch (Exception ex) {
					Debug.error(ex);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Wrap a json string to a Javascript object
	 * Meant to work only with Rhino ENGINE
	 * 
	 * @param str a json string
	 * @return the class represented by the json string  or null
	 */
	private Object fromJSON(String str, boolean convertHtmlEntities) {
		Object o = null;
		if(str != null) {
			str = str.trim();
			Context cx = null;
			boolean newContext = false;
			try {
				// check serialized json values
				if(!str.startsWith("[") && !str.startsWith("{")) {
					// Text that is neither an array nor an object is wrapped in braces, so "a:1"
					// is parsed as {a:1}.
					str = "{" + str + "}";
				}
				// try to encapsulate the json string in a JS object and return to JS
				cx = Context.getCurrentContext();
				// An existing context on the calling thread is reused; only a context entered here
				// is exited in finally.
				if(cx == null) {
					newContext = true;
					cx = Context.enter();
				}
				// Objects are built against the solution scope. If the access is not a
				// ClientPluginAccessProvider, the cast fails, is caught below, and null is
				// returned.
				Scriptable scope = ((ClientPluginAccessProvider)plugin.getApp()).getApplication().getScriptEngine().getSolutionScope();
				if(str.startsWith("[")) {
					JSONArray array = new JSONArray(str);
					o = array.toObject(cx, scope, convertHtmlEntities);
				} else {
					JSONObject object = new JSONObject(str);
					o = object.toObject(cx, scope, convertHtmlEntities);
				}
			} catch (JSONException jsex) {
				// Parse errors escape as a RuntimeException, unlike other failures, which are
				// logged and give null; js_query catches it and also returns null.
				throw new RuntimeException(jsex);
			} catch (Exception ex) {
				Debug.error(ex);
			} finally {
				if(newContext) {
					Context.exit();
				}
			}
		}
		return o;
	}

	public String js_getFileURL(String file) {
		return js_getFileURL(null, file, null);
	}

	public String js_getFileURL(String path, String file) {
		return js_getFileURL(path, file, null);
	}

	public String js_getFileURL(String path, String file, String mimeType) {
		String baseURL = getApplicationURL();
		baseURL += "servoy-service/";
		// check path
		if(SmartDocUtils.isNotEmpty(path)) {
			// Only one leading slash is removed, and a trailing slash is added if missing. For
			// example, "/docs" becomes "docs/" and is joined to the file name.
			if(path.charAt(0) == '/') {
				path = path.substring(1);
			}
			// The length check handles a path of just "/", which becomes empty and gets no slash
			// added.
			if(path.length() > 0 && path.charAt(path.length() - 1) != '/') {
				path += "/";
			}
		} else {
			// A null or empty path means the file name is used alone.
			path = "";
		}
		// File and mimetype are URL-encoded, and mimetype is added only when non-null, e.g.
		// "...servoy-service/" + SERVLET_NAME + "?clientID=...&file=docs%2Fa.pdf".
		return baseURL + SmartDocUtils.SERVLET_NAME + "?clientID=" + getApp().getClientID() + "&file=" + URLEncoder.encode(path + file, StandardCharsets.UTF_8) + (mimeType == null ? "" : "&mimetype=" + URLEncoder.encode(mimeType, StandardCharsets.UTF_8));
	}

	public void js_stopProcess() {
		// This only sets the flag. A worker stops before its next document, not in the middle of a
		// transfer.
		processStopped.set(true);
	}

	public boolean js_getUseSolrServer() {
		try {
			return getService().isUseSolrServer(getApp().getClientID());
		} catch (Exception ex) {
			Debug.error(ex);
			return false;
		}
	}
														
	public void js_setUseSolrServer(boolean b) {
		try {
			getService().setUseSolrServer(getApp().getClientID(), b);
		} catch (Exception ex) {
			Debug.error(ex);
		}
	}
														
	public boolean js_isStoreOnServer() {
		try {
			return getService().isStoreOnServer(getApp().getClientID());
		} catch (Exception ex) {
			Debug.error(ex);
			return false;
		}
	}
															
	public String js_getServerURL() {
		return getApplicationURL();
	}
															
	public void js_setSolrServerURL(String solrURL) {
		try {
			solrServerURL = solrURL;
			// Only the cache is set before this call, so a failed server call still leaves
			// js_getSolrServerURL returning the new URL.
			getService().setSolrServer(getApp().getClientID(), solrURL);
		} catch (Exception ex) {
			Debug.error(ex);
		}
	}
														
	public String js_getSolrServerURL() {
		// The server is asked only while the cache is null; a failed fetch leaves it null, so the
		// next call tries again.
		if(solrServerURL == null) {
			try {
				solrServerURL = getService().getSolrServer( getApp().getClientID() );
			} catch (Exception ex) {
				Debug.error(ex);
			}
		}
		return solrServerURL;
	}
														
	public void js_setServerFolder(String saveFolder) {
		try {
			serverFolder = saveFolder;
			// As with the Solr URL, the cache keeps the new folder even if the server call fails.
			getService().setSaveFolder( getApp().getClientID(), saveFolder );
		} catch (Exception ex) {
			Debug.error(ex);
		}
	}
														
	public String js_getServerFolder() {
		if(serverFolder == null) {
			try {
				serverFolder = getService().getSaveFolder( getApp().getClientID() );
			} catch (Exception ex) {
				Debug.error(ex);
			}
		}
		return serverFolder;
	}

	public boolean js_pingSolrServer() {
		try {
			return getService().pingSolrServer( getApp().getClientID());
		} catch (Exception ex) {
			Debug.error(ex);
		}
		return false;
	}
															
	@Override
	public Class<?>[] getAllReturnedTypes() {
		// Declares SubmitResult so scripts know the type of object passed to submit callbacks.
		return new Class<?>[]{SubmitResult.class};
	}
													
	/**
	 * The worker thread calls this once per document. An id with no entry, because no callback was
	 * given or it was already removed, is ignored. Script exceptions are logged, so the worker
	 * goes on to the next document.
	 */
	public void callback(SubmitResult result, Long id) {
		FunctionDefinition def = callbacks.get(id);
		if(def != null) {
			try {
				def.execute(getApp(), new Object[]{result}, true);
			} catch (Exception ex) {
				Debug.error(ex);
			}
		}
	}
														
	public void removeCallback(Long id) {
		// The worker calls this after its loop, so callbacks of finished submits are not kept.
		callbacks.remove(id);
	}

	public ISmartDocServerService getService() {
		// The service is looked up on first use and cached; a failed lookup is logged, leaves
		// null, and is tried again on the next call.
		if(service == null) {
			try {
				service = (ISmartDocServerService) getApp().getServerService(SmartDocUtils.SERVICE_NAME);
			} catch (Exception ex) {
				Debug.error("SmartDoc Server plugin is unreachable!", ex);
			}
		}
		return service;
	}

	/**
	 * @return the processStopped
	 */
	public boolean isProcessStopped() {
		return processStopped.get();
	}

	private String getApplicationURL() {
		IClientPluginAccess app = getApp();
		// The server's own URL is requested once; if that fails, including when the service is
		// null, the client's server URL is cached instead.
		if(serverURL == null) {
			try {
				serverURL = getService().getServerURL();
			} catch (Exception ex) {
				serverURL = app.getServerURL().toExternalForm();
			}
		}
		String baseURL = (isWeb() && serverURL != null) ? serverURL : app.getServerURL().toExternalForm();
		if(!baseURL.endsWith("/")) {
			baseURL += "/";
		}
		return baseURL;
	}

	private boolean isWeb() {
		IClientPluginAccess app = getApp();
		// application types 5 and 4 are treated as web clients
		if(app != null && (app.getApplicationType() == IClientPluginAccess.WEB_CLIENT || app.getApplicationType() == IClientPluginAccess.HEADLESS_CLIENT)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Evaluate a script to a Javascript object
	 * Meant to work only with Rhino ENGINE
	 * 
	 * @param name the source name
	 * @param script the script to evaluate
	 * @return the evaluation result or null
	 */
	private Object wrapToJSObject(String name, String script) {
		// Evaluates in a fresh standard scope with a newly entered context, separate from the
		// solution scope used by fromJSON; errors are printed and give null.
		Context cx = Context.enter();
		try {
			Scriptable scope = cx.initStandardObjects();
			return cx.evaluateString(scope, script, name, 1, null);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			Context.exit();
		}
		return null;
	}

	public IClientPluginAccess getApp() {
		// This delegates to the plugin, so it returns null until the plugin has been initialized.
		return plugin.getApp();
	}

}
