package net.galsavex.servoy.plugins.multifileuploader.client;

import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.IScriptObject;
import com.servoy.j2db.server.headlessclient.IWebClientPluginAccess;
import com.servoy.j2db.util.Debug;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.galsavex.servoy.plugins.multifileuploader.server.IMultiFileUploaderService;
import net.galsavex.servoy.plugins.multifileuploader.utils.Utils;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Script object for the plugin, you can have methods here that users could call from the solution
 */
public class MultiFileUploaderProvider implements IScriptObject
{
	private final MultiFileUploaderClientPlugin plugin;
	private final Map<String, Object> defaultMap;
	private BehaviorProvider behavior;

	public MultiFileUploaderProvider(final MultiFileUploaderClientPlugin plugin)
	{
		super();
		this.plugin = plugin;
		this.defaultMap = new HashMap<String, Object>();
		this.defaultMap.put("height", 600);
		this.defaultMap.put("width", 700);
		this.defaultMap.put("location", 0);
		this.defaultMap.put("menubar", 0);
		this.defaultMap.put("toolbar", 0);
		this.defaultMap.put("status", 0);
		this.defaultMap.put("scrollbars", 0);
		this.defaultMap.put("resizable", 1);
		this.defaultMap.put("titlebar", 0);
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.scripting.IScriptObject#getAllReturnedTypes()
	 */
	public Class< ? >[] getAllReturnedTypes()
	{
		return null;
	}

	/**
	 * Launch the multi file uploader
	 * @param callback the callback to process the files uploaded
	 */
	public void js_callMultiUpload(Function callback)
	{
		this.js_callMultiUpload(callback, null, null);
	}

	/**
	 * Launch the multi file uploader
	 * @param callback the callback to process the files uploaded
	 * @param path the relative path on the server where the files will be uploaded, must exist
	 */
	public void js_callMultiUpload(Function callback, String path)
	{
		this.js_callMultiUpload(callback, path, null);
	}

	/**
	 * Launch the multi file uploader
	 * @param callback the callback to process the files uploaded
	 * @param params a javascript object that contains the default configuration
	 */
	public void js_callMultiUpload(Function callback, Scriptable params)
	{
		this.js_callMultiUpload(callback, null, params);
	}

	/**
	 * Launch the multi file uploader
	 * @param callback the callback to process the files uploaded
	 * @param path the relative path on the server where the files will be uploaded, must exist
	 * @param params a javascript object that contains the default configuration
	 */
	public void js_callMultiUpload(Function callback, String path, Scriptable params)
	{
		if (isWeb())
		{
			if (callback == null)
			{
				throw new RuntimeException("You must provide a callback function");
			}
			executeJS(callback, path, params);
		}
	}

	/**
	 * @return the internal upload folder chosen by the plugin service
	 */
	public String js_getUploadFolder()
	{
		IClientPluginAccess access = plugin.getApp();
		if (access != null)
		{
			try
			{
				IMultiFileUploaderService service = (IMultiFileUploaderService) access.getServerService("net.galsavex.servoy.multifileuploader");
				if (service == null) return null;
				return service.getUploadFolder(access.getClientID());
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
		}
		return null;
	}

	/**
	 * @return the plugin version
	 */
	public String js_getVersion()
	{
		return Utils.getString("plugin.version");
	}

	/**
	 * Launch the multi-file upload with and register callback.
	 */
	public void executeJS(Function callback, final String path, final Scriptable params)
	{
		//callback properties
		if (getApp() != null)
		{
			behavior = getBehavior();
			if (behavior == null) return;
			String url = behavior.getUrlForCallback(callback, new String[] { "received" }, true);
			if (Utils.isNotEmpty(path))
			{
				url += "&d=" + URLEncoder.encode(path.replaceAll("\\\\", "/"), StandardCharsets.UTF_8).replace("+", "%20");
			}
			else
			{
				//default to the root folder
				url += "&d=/";
			}
			Map<String, Object> map = Utils.getMapFromScriptable(params);
			if (map == null)
			{
				map = defaultMap;
			}
			final StringBuffer buff = new StringBuffer("'");
			for (String key : map.keySet())
			{
				if (buff.length() > 1) buff.append(',');
				buff.append(key);
				buff.append('=');
				buff.append(String.valueOf(map.get(key)).replace("\\", "\\\\").replace("'", "\\'"));
			}
			buff.append("'");
			getApp().getPageContributor().addDynamicJavaScript("window.open('../servoy-service/multifile/uploader.html" + url + "&c=" + getApp().getClientID()
				+ "','uploaderWindow'," + buff.toString() + ");");
		}
	}

	/**
	 * @return the behavior used or create a new one if it does not already exist
	 */
	private BehaviorProvider getBehavior()
	{
		if (getApp() != null)
		{
			if (getApp().getPageContributor().getBehavior(BehaviorProvider.CALLBACK_BEHAVIOR) == null)
			{
				behavior = new BehaviorProvider(getApp());
			}
			else
			{
				behavior = (BehaviorProvider) getApp().getPageContributor().getBehavior(BehaviorProvider.CALLBACK_BEHAVIOR);
			}
			return behavior;
		}
		return null;
	}

	/**
	 * @return true when the plugin runs in the web client
	 */
	public boolean isWeb()
	{
		IClientPluginAccess access = plugin.getApp();
		return access == null ? false : access.getApplicationType() == IClientPluginAccess.WEB_CLIENT;
	}

	/**
	 * @return the client plugin in case of the application is in web mode
	 */
	public IWebClientPluginAccess getApp()
	{
		IClientPluginAccess access = plugin.getApp();
		if (access != null && access instanceof IWebClientPluginAccess)
		{
			return (IWebClientPluginAccess) access;
		}
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.scripting.IScriptObject#getParameterNames(java.lang.String)
	 */
	public String[] getParameterNames(String methodName)
	{
		return Utils.getStrings("parameters." + methodName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.scripting.IScriptObject#getSample(java.lang.String)
	 */
	public String getSample(String methodName)
	{
		String result = null;
		String tooltip = getToolTip(methodName);
		if (Utils.isNotEmpty(tooltip))
		{
			result = "// " + tooltip + ":\n\t";
		}
		String sample = Utils.getString("sample." + methodName);
		if (Utils.isNotEmpty(result) && Utils.isNotEmpty(sample))
		{
			result += sample;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.scripting.IScriptObject#getToolTip(java.lang.String)
	 */
	public String getToolTip(String methodName)
	{
		return Utils.getString("tooltip." + methodName);
	}

	/*
	 * (non-Javadoc)
	 * @see com.servoy.j2db.scripting.IScriptObject#isDeprecated(java.lang.String)
	 */
	public boolean isDeprecated(String methodName)
	{
		return false;
	}
}
