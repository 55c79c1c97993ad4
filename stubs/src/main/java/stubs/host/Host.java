// Stand-in for the host program: loads the plug-ins, starts the server plug-ins with their services and web
// services, starts the client plug-ins and runs a user's script in Rhino with plugins.NAME for each client plug-in.
// Usage: Host script.js [settings.properties]
package stubs.host;

import com.servoy.extensions.plugins.file.JSFile;
import com.servoy.j2db.IApplication;
import com.servoy.j2db.plugins.ClientPluginAccessProvider;
import com.servoy.j2db.plugins.IClientPlugin;
import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.plugins.IServerPlugin;
import com.servoy.j2db.scripting.IScriptEngine;
import com.servoy.j2db.scripting.IScriptable;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.rmi.Remote;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

import stubs.web.WebClientPluginAccess;
import stubs.web.WebClientServlet;

/**
 * One object serves as application, script engine and server access at once. Server plug-ins are
 * loaded and initialized before Jetty starts, so the web services they register are mapped in
 * time. Client plug-ins come after that, with an access provider made once Jetty runs. Scripts,
 * and every callback that call queues, run on the thread that called run, which keeps draining the
 * queue while getExecutor tasks are pending. A call that is not async, made from any other thread,
 * blocks until run takes its task. Elements and plug-in objects are bound into the scope only
 * once, on the first run.
 */
public class Host implements IApplication, IScriptEngine, IServerAccess
{
	private final Properties settings;
	private final String clientId = UUID.randomUUID().toString();
	private final Map<String, Remote> services = new HashMap<String, Remote>();
	private final List<IServerPlugin> serverPlugins = new ArrayList<IServerPlugin>();
	private final List<IClientPlugin> clientPlugins = new ArrayList<IClientPlugin>();
	private final Map<String, Object> elements = new HashMap<String, Object>();
	private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	private final AtomicInteger pending = new AtomicInteger();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Server jetty;
	private final ServletContextHandler webServices;
	private final ClientPluginAccessProvider access;
	private Thread scriptThread;
	private ScriptableObject scope;

	public Host(Properties settings) throws Exception
	{
		this.settings = settings;
		jetty = new Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setHost("127.0.0.1");
		connector.setPort(Integer.parseInt(settings.getProperty("host.port", "8080")));
		jetty.addConnector(connector);
		webServices = new ServletContextHandler(ServletContextHandler.SESSIONS);
		webServices.setContextPath("/");
		jetty.setHandler(webServices);
		for (String key : settings.stringPropertyNames())
			if (key.startsWith("host.servlet.")) mapServlet(key.substring("host.servlet.".length()),
				(Servlet)Class.forName(settings.getProperty(key).trim()).getDeclaredConstructor().newInstance());
		for (IServerPlugin plugin : ServiceLoader.load(IServerPlugin.class))
		{
			plugin.load();
			plugin.initialize(this);
			serverPlugins.add(plugin);
		}
		if (getApplicationType() == 5) webServices.addServlet(new ServletHolder("webclient", new WebClientServlet(this)), "/servoy-webclient/*");
		jetty.start();
		access = createAccess();
		for (IClientPlugin plugin : ServiceLoader.load(IClientPlugin.class))
		{
			plugin.load();
			plugin.initialize(access);
			clientPlugins.add(plugin);
		}
	}

	protected ClientPluginAccessProvider createAccess()
	{
		if (getApplicationType() == 5) return new WebClientPluginAccess(this);
		return new ClientPluginAccessProvider(this);
	}

	public ClientPluginAccessProvider getAccess()
	{
		return access;
	}

	public static void main(String[] args) throws Exception
	{
		runAndExit(start(args), args[0]);
	}

	/** A host with the settings file that args[1] names, if any; args[0] is the script. */
	public static Host start(String[] args) throws Exception
	{
		if (args.length == 0)
		{
			System.err.println("Arguments: script.js [settings.properties]");
			System.exit(2);
		}
		Properties settings = new Properties();
		if (args.length > 1) try (InputStream in = new FileInputStream(args[1]))
		{
			settings.load(in);
		}
		return new Host(settings);
	}

	/** Runs the script file (a web client then keeps serving), shuts the host down and exits with 0, or 1 on an error. */
	public static void runAndExit(Host host, String script) throws Exception
	{
		int rc = 0;
		try
		{
			host.run(Files.readString(new File(script).toPath()), script);
			if (host.getApplicationType() == 5)
			{
				System.out.println("Web client at " + host.getServerURL() + "servoy-webclient/");
				host.jetty.join();
			}
		}
		catch (Exception e)
		{
			System.err.println(e);
			rc = 1;
		}
		finally
		{
			host.shutdown();
		}
		System.exit(rc);
	}

	/** A form element (such as a bean's component) that scripts reach as elements.NAME; add it before the first run. */
	public void addElement(String name, Object element)
	{
		elements.put(name, element);
	}

	/** Runs a script in the solution scope, then the callbacks queued by the plug-ins until no work is left. */
	public Object run(String source, String name) throws Exception
	{
		scriptThread = Thread.currentThread();
		Context cx = enter();
		try
		{
			if (scope == null) scope = createScope(cx);
			Object result = cx.evaluateString(scope, source, name, 1, null);
			while (pending.get() > 0 || !queue.isEmpty())
			{
				Runnable r = queue.poll(50, TimeUnit.MILLISECONDS);
				if (r != null) r.run();
			}
			return result;
		}
		finally
		{
			Context.exit();
		}
	}

	public void shutdown() throws Exception
	{
		for (IClientPlugin plugin : clientPlugins)
			plugin.unload();
		for (IServerPlugin plugin : serverPlugins)
			plugin.unload();
		pool.shutdownNow();
		jetty.stop();
	}

	public Context enter()
	{
		Context cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		cx.setWrapFactory(new ScriptWrapFactory());
		return cx;
	}

	private ScriptableObject createScope(Context cx)
	{
		ScriptableObject global = cx.initStandardObjects();
		NativeObject plugins = new NativeObject();
		for (IClientPlugin plugin : clientPlugins)
		{
			IScriptable so = plugin.getScriptObject();
			if (so != null) ScriptableObject.putProperty(plugins, plugin.getName(), cx.getWrapFactory().wrap(cx, global, so, null));
		}
		NativeObject file = new NativeObject();
		file.put("convertToJSFile", file, new BaseFunction()
		{
			@Override
			public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args)
			{
				Object f = Context.jsToJava(args[0], Object.class);
				return c.getWrapFactory().wrap(c, s, f instanceof JSFile ? f : new JSFile(f instanceof File ? (File)f : new File(String.valueOf(f))), null);
			}
		});
		ScriptableObject.putProperty(plugins, "file", file);
		NativeObject application = new NativeObject();
		application.put("output", application, new BaseFunction()
		{
			@Override
			public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args)
			{
				System.out.println(args.length == 0 ? "" : Context.toString(args[0]));
				return Context.getUndefinedValue();
			}
		});
		ScriptableObject.putProperty(global, "plugins", plugins);
		ScriptableObject.putProperty(global, "application", application);
		NativeObject elementsObject = new NativeObject();
		for (Map.Entry<String, Object> e : elements.entrySet())
			ScriptableObject.putProperty(elementsObject, e.getKey(), cx.getWrapFactory().wrap(cx, global, e.getValue(), null));
		ScriptableObject.putProperty(global, "elements", elementsObject);
		return global;
	}

	/** Calls a script function on the script thread: at once from it, else queued (and awaited when not async). */
	public Object call(final Function function, final Object[] arguments, boolean async) throws Exception
	{
		Callable<Object> c = new Callable<Object>()
		{
			public Object call()
			{
				Context cx = Context.getCurrentContext();
				Object[] args = new Object[arguments == null ? 0 : arguments.length];
				for (int i = 0; i < args.length; i++)
					args[i] = Context.javaToJS(arguments[i], scope);
				return function.call(cx, scope, scope, args);
			}
		};
		if (!async && Thread.currentThread() == scriptThread) return c.call();
		FutureTask<Object> task = new FutureTask<Object>(c);
		queue.add(task);
		return async ? null : task.get();
	}

	public java.util.concurrent.Executor getExecutor()
	{
		return new java.util.concurrent.Executor()
		{
			public void execute(final Runnable command)
			{
				pending.incrementAndGet();
				pool.execute(new Runnable()
				{
					public void run()
					{
						try
						{
							command.run();
						}
						finally
						{
							pending.decrementAndGet();
						}
					}
				});
			}
		};
	}

	public int getApplicationType()
	{
		return Integer.parseInt(settings.getProperty("application.type", "2"));
	}

	public String getClientID()
	{
		return clientId;
	}

	public String getServerURL()
	{
		return "http://127.0.0.1:" + ((ServerConnector)jetty.getConnectors()[0]).getLocalPort() + "/";
	}

	/**
	 * Gives the object registered under the name in this same process, or null; no RMI lookup is
	 * made.
	 */
	public Remote getService(String name)
	{
		return services.get(name);
	}

	/** i18n messages come from the properties file that the setting i18n.messages names. */
	public String getI18NMessage(String key, Object[] args)
	{
		String file = settings.getProperty("i18n.messages");
		Properties messages = new Properties();
		if (file != null) try (InputStream in = new FileInputStream(file))
		{
			messages.load(in);
		}
		catch (Exception e)
		{
			return key;
		}
		String text = messages.getProperty(key);
		if (text == null) return "!" + key + "!";
		return args == null ? text : MessageFormat.format(text, args);
	}

	public Scriptable getSolutionScope()
	{
		return scope;
	}

	public Object eval(Scriptable s, String source)
	{
		return Context.getCurrentContext().evaluateString(s, source, "eval", 1, null);
	}

	public IScriptEngine getScriptEngine()
	{
		return this;
	}

	public Properties getSettings()
	{
		return settings;
	}

	public void registerRMIService(String name, Remote service)
	{
		services.put(name, service);
	}

	/** A web service is served at /servoy-service/NAME on 127.0.0.1. */
	public void registerWebService(String name, Object servlet)
	{
		webServices.addServlet(new ServletHolder(name, (Servlet)servlet), "/servoy-service/" + name + "/*");
	}

	/** Maps a servlet of the web application at a path of the server's root, as its web.xml would (setting host.servlet.PATH=CLASS). */
	public void mapServlet(String pathSpec, Servlet servlet)
	{
		webServices.addServlet(new ServletHolder(servlet), pathSpec);
		if (servlet instanceof EventListener) webServices.addEventListener((EventListener)servlet);
	}

	public boolean isServerProcess(String id)
	{
		return false;
	}

	public boolean isAuthenticated(String id)
	{
		return clientId.equals(id);
	}
}
