/*
 * Server side of the plugin. On initialize it reads the plugin settings, builds a shared default
 * Solr client and save folder, registers an RMI service and a servlet that both receive this
 * object, and starts a periodic client check. Per-client settings (store flag, Solr flag, Solr
 * client and URL, save folder) live in a concurrent map keyed by client ID. getClientSpecific
 * creates an entry from the static defaults on first use, and CheckClients removes entries once
 * their client is no longer connected. Differences between server versions are bridged by
 * reflection: a static block resolves the lookups once, and the helpers return null when a lookup
 * failed.
 */
package net.galsavex.servoy.plugins.smartdoc.server;

import com.servoy.j2db.plugins.IServerAccess;
import com.servoy.j2db.plugins.IServerPlugin;
import com.servoy.j2db.plugins.PluginException;
import com.servoy.j2db.util.Debug;
import com.servoy.j2db.util.Utils;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.common.util.IOUtils;

public class SmartDocServerPlugin implements IServerPlugin
{
    /**
     * Period of the client check in milliseconds, used as both initial delay and interval: 600000
     * ms is ten minutes.
     */
    private static final long delay = 600000;
    private IServerAccess app;
    /**
     * Shared default Solr client built from the plugin URL. It is static and handed to every new
     * client record, so closeSolrServer never closes it; only unload does.
     */
    public static SolrClient solrServer;
    /**
     * Plugin-level Solr URL, normalized in initialize to end with a slash.
     */
    public static String solrServerURL;
    public static boolean useSolr;
    private static File defaultFolder; // default folder where to put files
    private static boolean storeOnServer;
    private SmartDocServerService service;
    /**
     * Entries are added lazily by getClientSpecific and removed by CheckClients or unload.
     */
    private final ConcurrentHashMap<String, ClientSpecific> clientSpecifics = new ConcurrentHashMap<String, ClientSpecific>();
    private final Timer timer = new Timer();
    private CheckClients checkClients = new CheckClients();
    /**
     * Reflected accessors stay null when the running server lacks the class or method; callers
     * then get null instead of an exception.
     */
    private static Method getClientIDMethod;
    private static Method getConnectedMethod;
    private boolean isDeveloper;
    private static Class applicationServerSingleton;

    /**
     * Each lookup tries one package name first and falls back to the other; if both fail the field
     * stays null.
     */
    static
    {
        try
        {
            applicationServerSingleton = Class.forName("com.servoy.j2db.server.shared.ApplicationServerSingleton");
        }
        catch (Exception ignore)
        {
            try
            {
                applicationServerSingleton = Class.forName("com.servoy.j2db.server.shared.ApplicationServerRegistry");
            }
            catch (Exception ignore2)
            {
                // ignore
            }
        }

        try
        {
            final Class clientInfo = Class.forName("com.servoy.j2db.server.shared.IClientInformation");
            // Passing null as the parameter types selects the no-argument method.
            getClientIDMethod = clientInfo.getMethod("getClientID", null);
        }
        catch (Exception ex)
        {
            try
            {
                final Class clientInfo = Class.forName("com.servoy.j2db.server.IClientInformation");
                getClientIDMethod = clientInfo.getMethod("getClientID", null);
            }
            catch (Exception ignore)
            {
                //ignore
            }
        }
        try
        {
            getConnectedMethod = IServerAccess.class.getMethod("getConnectedClients", null);
        }
        catch (Exception ignore)
        {
            // ignore
        }
    }

    /**
     * Drops records whose IDs are no longer connected, closing their own Solr clients. A null
     * client array leaves the map untouched, but an array yielding no IDs clears every record.
     */
    private class CheckClients extends TimerTask
    {
        @Override
        public void run()
        {
            final Object[] clients = getConnectedClients();
            if (clients != null)
            {
                final List<String> clientIDs = new ArrayList<String>();
                for (int i = 0; i < clients.length; i++)
                {
                    final String id = getClientID(clients[i]);
                    if (id != null)
                    {
                        clientIDs.add(id);
                    }
                }
                if (clientIDs.size() > 0)
                {
                    // Iterates a copy of the keys so that removing entries does not interfere with
                    // the loop.
                    final List<String> keyset = new ArrayList<String>(clientSpecifics.keySet());
                    for (Iterator iterator = keyset.iterator();
                         iterator.hasNext(); )
                    {
                        final String id = (String) iterator.next();
                        if (!clientIDs.contains(id))
                        {
                            closeSolrServer(clientSpecifics.remove(id).getSolrServer());
                        }
                    }
                }
                else
                {
                    for (ClientSpecific cf : clientSpecifics.values())
                    {
                        closeSolrServer(cf.getSolrServer());
                    }
                    clientSpecifics.clear();
                }
            }
        }
    }

    public IServerAccess getApp()
    {
        return app;
    }

    /**
     * Any reflection failure, including an argument of another type, yields null, so the caller
     * just skips that client.
     */
    public String getClientID(Object object)
    {
        if (getClientIDMethod != null)
        {
            try
            {
                return (String) getClientIDMethod.invoke(object, null);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Returns null when the method was not found or the call failed, which makes CheckClients do
     * nothing.
     */
    public Object[] getConnectedClients()
    {
        if (getConnectedMethod != null)
        {
            try
            {
                return (Object[]) getConnectedMethod.invoke(getApp(), null);
            }
            catch (Exception e)
            {
                return null;
            }
        }
        return null;
    }

    /**
     * Maps each setting key this plugin reads to a help text; the renaming text lists placeholders
     * {0} to {4}.
     */
    @Override
    public Map<String, String> getRequiredPropertyNames()
    {
        final Map<String, String> req = new HashMap<String, String>();
        req.put(SmartDocUtils.USE_SOLR, "boolean (set it to true to use the declared Solr instance) - default to false");
        req.put(SmartDocUtils.SAVE_FOLDER, "Set the folder where to save the original documents on the server");
        req.put(SmartDocUtils.RENAMING_SCHEME, "If provided, the renaming pattern to use:\n" +
                "{0} = id as a Number (can be null if id isNaN)\n" +
                "{1} = id as a String\n" +
                "{2} = original file name (without extension)\n" +
                "{3} = original extension\n" +
                "{4} = type extension\n" +
                "Default is null (no renaming)");
        req.put(SmartDocUtils.SOLR_URL, "The URL of the Solr server (resolved server-side - for example http://localhost:8983/solr is the standard Solr install using Jetty installed on the same server as Servoy)");
        req.put(SmartDocUtils.SERVER_URL, "The external URL of the Servoy server - used by the plugin to serve the original files submitted (e.g. http://yourserver[:port]/)");
        req.put(SmartDocUtils.STORE, "boolean (set it to false to prevent storing the files on the server) - default to true");
        return req;
    }

    /**
     * A null value falls back to defaultValue; any other object is converted by
     * Utils.getAsBoolean.
     */
    public static boolean booleanValue(final Object o, final boolean defaultValue)
    {
        if (o != null)
        {
            return Utils.getAsBoolean(o);
        }
        return defaultValue;
    }

    public void initialize(IServerAccess serverAccess) throws PluginException
    {
        app = serverAccess;
        // Developer mode is read by calling get() on the registry and then isDeveloperStartup().
        // If the class is absent or any step throws, the plugin assumes developer mode.
        if (applicationServerSingleton != null)
        {
            try
            {
                final Method m = applicationServerSingleton.getMethod("get", null);
                final Object o = m.invoke(null, null);
                final Method developerStartup = o.getClass().getMethod("isDeveloperStartup", null);
                final Object result = developerStartup.invoke(o, null);
                if (result != null && result instanceof Boolean)
                {
                    isDeveloper = booleanValue(result, true);
                }
            }
            catch (Exception ignore)
            {
                isDeveloper = true;
            }
        }
        else
        {
            isDeveloper = true;
        }

        // If useSolr is true but no URL is set, solrServerURL stays null and doUseSolr() still
        // reports false.
        useSolr = SmartDocUtils.getBoolean(getString(SmartDocUtils.USE_SOLR));
        storeOnServer = SmartDocUtils.getBoolean(getString(SmartDocUtils.STORE), true);
        final String renamingScheme = getString(SmartDocUtils.RENAMING_SCHEME);

        String tmpURL = getString(SmartDocUtils.SOLR_URL);
        if (useSolr && !Utils.stringIsEmpty(tmpURL))
        {
            if (tmpURL.charAt(tmpURL.length() - 1) != '/')
            {
                tmpURL += '/';
            }
            solrServerURL = tmpURL;
            // Builds and pings the shared client right away, so an unreachable URL is logged at
            // startup.
            getDefaultSolrServer();
        }

        final String serverURL = getString(SmartDocUtils.SERVER_URL);
        try
        {
            final String saveFolder = getString(SmartDocUtils.SAVE_FOLDER);
            // A configured folder is always used. With no folder and storing enabled,
            // initDefaultFolder receives null; with no folder and storing disabled, the JVM temp
            // directory is used. Any failure is only logged, so the service may get a null folder.
            if (saveFolder != null || storeOnServer)
            {
                setDefaultFolder(saveFolder);
            }
            else if (!storeOnServer)
            {
                final String tmpPath = System.getProperty("java.io.tmpdir");
                final File tmpFolder = new File(tmpPath);
                setDefaultFolder(tmpFolder.getAbsolutePath());
            }
        }
        catch (Exception ex)
        {
            Debug.error(ex);
        }

        // The service is built after defaultFolder is resolved, because it takes the folder value
        // at construction.
        service = new SmartDocServerService(this, defaultFolder, renamingScheme, serverURL);
        try
        {
            app.registerRMIService(SmartDocUtils.SERVICE_NAME, service);
            app.registerWebService(SmartDocUtils.SERVLET_NAME, new SmartDocServlet(this));
        }
        catch (Exception ex)
        {
            throw new PluginException(ex);
        }
        // Runs one check synchronously now, then every ten minutes after an initial ten-minute
        // delay.
        checkClients.run();
        timer.scheduleAtFixedRate(checkClients, delay, delay);
    }

    /**
     * Builds an HttpSolrClient for the URL, merging in the core if one is given; a null URL means
     * the plugin URL. Then it pings the client. A non-zero ping status is only logged, and the
     * client is still returned. If building throws, the result is null. If the ping throws, the
     * unpinged client is returned. Errors are logged only when Solr use is enabled.
     */
    public static SolrClient getSolrServerInstance(String solrServerString, String core)
    {
        if (solrServerString == null)
        {
            solrServerString = solrServerURL;
        }
        SolrClient commonsSolrServer = null;
        try
        {
            final String server = core != null ? mergeCoreToURL(solrServerString, core) : solrServerString;
            commonsSolrServer = new HttpSolrClient.Builder(server).build();

            final SolrPingResponse ping = commonsSolrServer.ping(); // test if valid server
            if (ping.getStatus() == 0)
            {
                Debug.log("Solr server will be used at the url " + server);
            }
            else
            {
                Debug.error("Solr server not responding at url " + server);
            }
            return commonsSolrServer;
        }
        catch (Exception ex)
        {
            if (useSolr)
            {
                Debug.error(ex);
            }
        }
        return commonsSolrServer;
    }

    public Properties getProperties()
    {
        final Properties props = new Properties();
        props.put("display_name", SmartDocUtils.PLUGIN_NAME + " v" + PluginHelp.getString("plugin.version"));
        return props;
    }

    public void load() throws PluginException
    {
    }

    /**
     * Stops the service and timer before closing per-client clients. The shared client is closed
     * last, because closeSolrServer skips it.
     */
    public void unload() throws PluginException
    {
        service.dispose();
        timer.cancel();
        for (ClientSpecific cf : clientSpecifics.values())
        {
            closeSolrServer(cf.getSolrServer());
        }
        clientSpecifics.clear();
        checkClients = null;
        IOUtils.closeQuietly(solrServer);
        solrServer = null;
    }

    /**
     * Returns the raw plugin setting, or null when it is not configured.
     */
    private String getString(String key)
    {
        return app.getSettings().getProperty(key);
    }

    private void setDefaultFolder(String folder)
    {
        defaultFolder = SmartDocUtils.initDefaultFolder(folder, storeOnServer);
    }

    public static File getDefaultFolder()
    {
        return defaultFolder;
    }

    public boolean isStoreOnServer(String clientID)
    {
        return getClientSpecific(clientID).isStoreOnServer();
    }

    public void setStoreOnServer(String clientID, boolean store)
    {
        getClientSpecific(clientID).setStoreOnServer(store);
    }

    public boolean doUseSolr(String clientID)
    {
        return getClientSpecific(clientID).isUseSolr();
    }

    public void setUseSolr(String clientID, boolean use)
    {
        getClientSpecific(clientID).setUseSolr(use);
    }

    /**
     * Plugin-level check: true only when Solr is enabled and a URL was configured, independent of
     * any client override.
     */
    public boolean doUseSolr()
    {
        if (!useSolr || Utils.stringIsEmpty(solrServerURL))
        {
            return false;
        }
        return true;
    }

    public File getFileTransferFolder(String clientID)
    {
        return getClientSpecific(clientID).getFolder();
    }

    /**
     * When the record has no client, the record's URL is used, or the plugin URL if that is null.
     * The core is merged in and the result passed to setSolrServer. In the null-URL branch the
     * merged URL is also stored in the record. If a core is given, the resulting client's base URL
     * is then rewritten to that core, which changes the client object itself for later callers.
     */
    public SolrClient getSolrServer(String clientID, String core)
    {
        SolrClient server = getClientSpecific(clientID).getSolrServer();
        if (server == null)
        {
            String coreURL = null;
            String solrURL = getClientSpecific(clientID).getSolrServerURL();
            if (solrURL == null)
            {
                solrURL = solrServerURL;
                coreURL = core != null ? mergeCoreToURL(solrURL, core) : solrURL;
                getClientSpecific(clientID).setSolrServerURL(coreURL);
            }
            else
            {
                coreURL = core != null ? mergeCoreToURL(solrURL, core) : solrURL;
            }
            setSolrServer(clientID, coreURL);
            server = getClientSpecific(clientID).getSolrServer();
        }
        if (server != null && core != null)
        {
            final String baseURL = ((HttpSolrClient) server).getBaseURL();
            final String mergedURL = mergeCoreToURL(baseURL, core);
            ((HttpSolrClient) server).setBaseURL(mergedURL);
        }
        return server;
    }

    private static String mergeCoreToURL(String url, String core)
    {
        if (!url.endsWith("/" + core) && !url.endsWith("/" + core + "/"))
        {
            // e.g. base url http://localhost:8983/solr/fcpacw
            // or e.g. base url http://localhost:8983/solr/fcpacw/
            // or e.g. http://localhost:8983/solr/
            // or e.g. http://localhost:8983/solr
            String u = url;
            if (url.charAt(url.length() - 1) == '/')
            {
                u = u.substring(0, u.length() - 1);
            }
            // now we have http://localhost:8983/solr/fcpacw or http://localhost:8983/solr
            int pos = u.lastIndexOf("/");
            if (pos > -1)
            {
                final String c = u.substring(pos + 1);
                if (!c.equalsIgnoreCase("solr"))
                {
                    u = u.substring(0, pos);
                }
            }
            u += "/" + core + "/";
            return u;
        }
        else
        {
            // e.g. base url http://localhost:8983/solr/fcpacw
            return url;
        }
    }

    /**
     * Creates the shared client only once, unless it was set back to null. When Solr is disabled
     * it returns whatever is stored, which is null unless it was built earlier.
     */
    public static SolrClient getDefaultSolrServer()
    {
        if (useSolr && solrServer == null)
        {
            solrServer = getSolrServerInstance(solrServerURL, null);
        }
        return solrServer;
    }

    // A client's own Solr client is closed; the shared default one stays open until unload.
    private static void closeSolrServer(SolrClient server)
    {
        if (server != solrServer)
        {
            IOUtils.closeQuietly(server);
        }
    }

    /**
     * The client's Solr client is replaced only when the URL differs, ignoring case, from the
     * current base URL; the old client is closed unless it is the shared default. A null URL
     * clears the client but keeps the stored URL, so getSolrServer later rebuilds from that URL.
     */
    public void setSolrServer(String clientID, String solrURL)
    {
        if (solrURL != null)
        {
            boolean mustAdd = true;
            final SolrClient server = getClientSpecific(clientID).getSolrServer();
            if (server != null)
            {
                final String baseURL = ((HttpSolrClient) server).getBaseURL();
                mustAdd = !baseURL.equalsIgnoreCase(solrURL);
            }
            if (mustAdd)
            {
                try
                {
                    final SolrClient commonsSolrServer = getSolrServerInstance(solrURL, null);
                    closeSolrServer(server);
                    getClientSpecific(clientID).setSolrServer(commonsSolrServer);
                    getClientSpecific(clientID).setSolrServerURL(solrURL);
                }
                catch (Exception ex)
                {
                    if (useSolr)
                    {
                        Debug.error(ex);
                    }
                }
            }
        }
        else
        {
            getClientSpecific(clientID).setSolrServer(null);
        }
    }

    /**
     * If initDefaultFolder returns null for the path, the current folder is kept. A null argument
     * clears the record's folder, so getSaveFolder then returns null.
     */
    public void setSaveFolder(String clientID, String saveFolder)
    {
        if (saveFolder != null)
        {
            final File folder = SmartDocUtils.initDefaultFolder(saveFolder, storeOnServer);
            if (folder != null)
            {
                getClientSpecific(clientID).setFolder(folder);
            }
        }
        else
        {
            getClientSpecific(clientID).setFolder(null);
        }
    }

    /**
     * Goes through getSolrServer, so asking for the URL can create and ping a client as a side
     * effect.
     */
    public String getSolrServerURL(String clientID)
    {
        final SolrClient server = getSolrServer(clientID, null);
        if (server != null)
        {
            return ((HttpSolrClient) server).getBaseURL();
        }
        return null;
    }

    public String getSaveFolder(String clientID)
    {
        final File folder = getFileTransferFolder(clientID);
        if (folder != null)
        {
            return folder.getAbsolutePath();
        }
        return null;
    }

    /**
     * Builds a record from the current static defaults on the first use of an ID. A null ID makes
     * ConcurrentHashMap throw.
     */
    private ClientSpecific getClientSpecific(String clientID)
    {
        ClientSpecific cf = clientSpecifics.get(clientID);
        if (cf == null)
        {
            cf = createDefaultSpecific();
            clientSpecifics.put(clientID, cf);
        }
        return cf;
    }

    /**
     * New records share the default Solr client object, which is why closeSolrServer compares
     * against it by identity.
     */
    private ClientSpecific createDefaultSpecific()
    {
        final ClientSpecific cf = new ClientSpecific();
        cf.setFolder(getDefaultFolder());
        cf.setSolrServer(getDefaultSolrServer());
        cf.setStoreOnServer(storeOnServer);
        cf.setUseSolr(useSolr);
        cf.setSolrServerURL(solrServerURL);
        return cf;
    }

    public boolean isInDeveloper()
    {
        return isDeveloper;
    }

    public static void main(String[] args)
    {
        String core = "scacw";
        String url = "http://localhost:8983/solr/fcpacw";
        String merged = mergeCoreToURL(url, core);
        System.out.println(merged);
        url = "http://localhost:8983/solr/fcpacw/";
        merged = mergeCoreToURL(url, core);
        System.out.println(merged);
        String s = "http://localhost:8983/solr/";
        System.out.println(mergeCoreToURL(s, "scacw"));
        s = "http://localhost:8983/solr";
        System.out.println(mergeCoreToURL(s, "scacw"));
    }
}
