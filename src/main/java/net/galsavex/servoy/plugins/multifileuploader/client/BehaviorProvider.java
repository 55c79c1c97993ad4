package net.galsavex.servoy.plugins.multifileuploader.client;

import com.servoy.j2db.plugins.ClientPluginAccessProvider;
import com.servoy.j2db.plugins.IClientPluginAccess;
import com.servoy.j2db.scripting.FunctionDefinition;
import com.servoy.j2db.server.headlessclient.IWebClientPluginAccess;
import com.servoy.j2db.server.headlessclient.dataui.WebEventExecutor;
import com.servoy.j2db.util.Debug;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.galsavex.servoy.plugins.multifileuploader.server.IMultiFileUploaderService;
import net.galsavex.servoy.plugins.multifileuploader.utils.Utils;

import org.apache.wicket.Request;
import org.apache.wicket.RequestCycle;
import org.apache.wicket.ajax.AbstractDefaultAjaxBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.IHeaderResponse;
import org.apache.wicket.protocol.http.servlet.ServletWebRequest;
import org.apache.wicket.request.RequestParameters;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;

/**
 * Behavior to intercept the call from the ajax uploading component to the callback method provided by the user in the Servoy IDE.
 */
public class BehaviorProvider extends AbstractDefaultAjaxBehavior
{
	private static final long serialVersionUID = -1L;
	
	public static final String CALLBACK_BEHAVIOR = "com.servoy.multifile.callback";
	private static final Object[] EMPTY = new Object[] {};

	//used to store the callback and get it back after the callback from the component is received.
	protected Map<Long, FunctionDefinition> callbacks = new ConcurrentHashMap<Long, FunctionDefinition>();
	private static Method EXECUTE_SYNC = null;
	static
	{
		try
		{
			EXECUTE_SYNC = FunctionDefinition.class.getMethod("executeSync", new Class[] { IClientPluginAccess.class, Object[].class });
		}
		catch (Exception ex)
		{
			EXECUTE_SYNC = null;
		}
	}
	protected final IWebClientPluginAccess app;
	private final File root;

	public BehaviorProvider(final IWebClientPluginAccess app)
	{
		super();
		this.app = app;
		this.root = getRootFolder();
	}

	/**
	 * Retrieve the root upload folder for this client.
	 * @return the root upload folder, or null if it can't be determined
	 */
	private File getRootFolder()
	{
		try
		{
			IMultiFileUploaderService service = (IMultiFileUploaderService) app.getServerService("net.galsavex.servoy.multifileuploader");
			String rootFolder = service.getUploadFolder(app.getClientID());
			//without a root folder the file paths are used as they are.
			if (rootFolder == null) return null;
			return new File(rootFolder);
		}
		catch (Exception ex)
		{
			Debug.error("Can't retrieve the root upload folder from the IMultiFileUploaderService", ex);
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.wicket.behavior.AbstractAjaxBehavior#renderHead(org.apache.wicket
	 * .markup.html.IHeaderResponse)
	 */
	/**
	 * Render the header response and add a dummy javascript function.
	 */
	@Override
	public void renderHead(final IHeaderResponse response)
	{
		super.renderHead(response);
		response.renderJavascript("function doesNothing() {\n\n}", "com_servoy_multifile_callback_header");
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * org.apache.wicket.ajax.AbstractDefaultAjaxBehavior#respond(org.apache.wicket
	 * .ajax.AjaxRequestTarget)
	 */
	@Override
	protected void respond(final AjaxRequestTarget target)
	{
		final Request request = RequestCycle.get().getRequest();
		final String param = request.getParameter("m");
		if (param != null)
		{
			final long mhash = Utils.getLong(param);
			FunctionDefinition function = callbacks.remove(new Long(mhash));
			final String files = request.getParameter("p");
			String dir = request.getParameter("d");
			if (function != null)
			{
				//start the callback processing
				processCallback(function, dir, files);

				//point the redirect url and url depth back to the page
				String redirect = RequestCycle.get().urlFor(target.getPage()).toString();
				final int index = redirect.indexOf('/');
				int depth = 0;
				for (int i = index; i != -1; i = redirect.indexOf('/', i + 1))
				{
					depth++;
				}
				request.getRequestParameters().setUrlDepth(depth);
				if (request instanceof ServletWebRequest)
				{
					((ServletWebRequest) request).setWicketRedirectUrl(redirect);
				}

				//generate the response for the page
				WebEventExecutor.generateResponse(target, target.getPage());
			}
			else
			{
				throw new RuntimeException("Could not find function!");
			}
		}
	}

	/**
	 * Boolean to set the loading indicator for long processing
	 */
	private boolean showIndicator = true;

	/**
	 * Returns the loading indicator id only when the loading indicator is enabled.
	 */
	@Override
	protected String findIndicatorId()
	{
		if (showIndicator) return super.findIndicatorId();
		return null;
	}

	/**
	 * Generate an URL based on a callback method
	 * @param callback the callback, must be a function
	 * @param args an array of arguments sent to the callback
	 * @return the generate URL with parameters
	 */
	public String getUrlForCallback(final Function callback, final String args[], final boolean showLoadingIndicator)
	{
		app.getPageContributor().addBehavior(CALLBACK_BEHAVIOR, this);
		final FunctionDefinition fd = addCallBack(callback);
		final Request request = RequestCycle.get().getRequest();
		final RequestParameters requestParameters = request.getRequestParameters();
		final int urlDepth = requestParameters.getUrlDepth();
		try
		{
			requestParameters.setUrlDepth(0);
			if (request instanceof ServletWebRequest)((ServletWebRequest)request).setWicketRedirectUrl("");
			String url = getComponent().urlFor(this, IMultiFileUploaderPageBehaviorListener.INTERFACE).toString();
			final boolean tmpIndicator = showIndicator;
			try
			{
				showIndicator = showLoadingIndicator; //used to bind to the correct ajax loading.
				url = url + "&m=" + fd.hashCode();
			}
			finally
			{
				showIndicator = tmpIndicator;
			}
			return url;
		}
		finally
		{
			requestParameters.setUrlDepth(urlDepth);
		}
	}
	
	/**
	 * Register a method as callback 
	 * @param function the callback method in the solution.
	 * @return the callback definition
	 */
	protected FunctionDefinition addCallBack(final Function function)
	{
		//transform the function into a FunctionDefinition
		final FunctionDefinition fd = new FunctionDefinition(function);

		//reuse an already registered definition of the same method
		for (final FunctionDefinition curfd : callbacks.values())
		{
			if (curfd.toMethodString().equals(fd.toMethodString()))
			{
				return curfd;
			}
		}

		//add the callback definition to the map
		callbacks.put(new Long(fd.hashCode()), fd);
		return fd;
	}

	/**
	 * Process the callback after parsing the arguments from the component.
	 * @param function the callback
	 * @param dir the site dir set in the visual component (optional)
	 * @param files the list of files uploaded
	 */
	private void processCallback(final FunctionDefinition function, final String dir, final String files)
	{
		if (Utils.isNotEmpty(files))
		{
			Object[] args = files.split("\\|");
			if (Utils.isNotEmpty(dir))
			{
				final List<Object> list = new ArrayList<Object>(args.length);
				Context.enter();
				try
				{
					//transform the files into JSFiles
					for (int i = 0; i < args.length; i++)
					{
						File file;
						if (root == null)
						{
							file = new File(dir + args[i]);
						}
						else
						{
							file = new File(root, dir + args[i]);
							if (!isInsideRoot(file))
							{
								file = null;
							}
						}
						list.add(convertToJSFile(file));
					}
				}
				finally
				{
					Context.exit();
				}
				args = list.toArray(EMPTY);
			}
			//the callback receives the whole array as its single argument
			if (EXECUTE_SYNC != null)
			{
				try
				{
					EXECUTE_SYNC.invoke(function, new Object[] { app, new Object[] { args } });
				}
				catch (InvocationTargetException ex)
				{
					throw new RuntimeException(ex.getCause());
				}
				catch (Exception ex)
				{
					function.execute(app, new Object[] { args }, false);
				}
			}
			else
			{
				function.execute(app, new Object[] { args }, false);
			}
		}
	}

	/**
	 * Checks that a file resolves to a location inside the root upload folder.
	 * @param file the file to check
	 * @return true when the file is the root folder or lies below it
	 */
	private boolean isInsideRoot(final File file)
	{
		try
		{
			final String base = root.getCanonicalPath();
			final String path = file.getCanonicalPath();
			final String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException ex)
		{
			return false;
		}
	}

	/**
	 * @return a script that always allows the call
	 */
	protected CharSequence getPreconditionScript()
	{
		return "return true;";
	}

	/**
	 * Converts a file to a JSFile
	 * @param f
	 */
	private Object convertToJSFile(final File f)
	{
		if (f != null && f.exists())
		{
			Object o = null;
			final String fPath = f.getAbsolutePath().replace('\\', '/').replace("'", "\\'");
			Scriptable scope = null;
			if (app != null)
			{
				scope = ((ClientPluginAccessProvider) app).getApplication().getScriptEngine().getSolutionScope();
				o = ((ClientPluginAccessProvider) app).getApplication().getScriptEngine().eval(scope, "plugins.file.convertToJSFile('" + fPath + "')");
			}
			else
			{
				scope = new ImporterTopLevel();
			}
			return Context.javaToJS(o, scope);
		}
		return null;
	}
}
