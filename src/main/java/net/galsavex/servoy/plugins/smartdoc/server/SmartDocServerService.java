/*
 * Server-side service for document indexing, Solr search and maintenance, and chunked upload of
 * files into a per-client save folder. Most public methods first pass the caller's client ID to
 * securityCheck, then either delegate to the plugin or talk to Solr through SolrJ or the shared
 * commons-httpclient instance. Uploads follow a fixed order: openTransfer creates the target file
 * and registers a transfer object under a random UUID in transferMap, writeBytes appends chunks to
 * it, and closeTransfer removes and closes it. dispose closes whatever transfers are still
 * registered. File paths built from client input are checked with isInsideFolder against the
 * client's save folder before they are created or deleted.
 */
package net.galsavex.servoy.plugins.smartdoc.server;

import com.servoy.j2db.util.Debug;
import com.servoy.j2db.util.Pair;
import com.servoy.j2db.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.galsavex.servoy.plugins.smartdoc.client.SubmitResult;
import net.galsavex.servoy.plugins.smartdoc.utils.DocumentObject;
import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.QueryObject;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

import org.apache.commons.httpclient.DefaultHttpMethodRetryHandler;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.request.AbstractUpdateRequest;
import org.apache.solr.client.solrj.request.UpdateRequest;
import org.apache.solr.client.solrj.response.SolrPingResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;

public class SmartDocServerService implements ISmartDocServerService
{
	/**
	 * Holds the access to the Plugin
	 */
	private final SmartDocServerPlugin plugin;
	/**
	 * Holds the scheme for renaming files
	 */
	private final String renamingScheme;
	/**
	 * Holds the http client
	 */
	private final HttpClient httpClient;
	/**
	 * The server URL
	 */
	private final String serverURL;

	/**
	 * The map holding all the open transfers
	 */
	private final ConcurrentHashMap<UUID, ITransferObject> transferMap;

	/**
	 * Creates the service
	 * 
	 * @param plugin
	 * @param defaultFolder
	 * @param renamingScheme
	 * @param serverURL
	 */
	public SmartDocServerService(SmartDocServerPlugin plugin, File defaultFolder, String renamingScheme, String serverURL)
	{
		// The multi-threaded connection manager lets the single shared httpClient serve concurrent
		// calls from different clients. Each method run on it must release its pooled connection
		// afterwards, as query does in its finally block.
		MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
		this.httpClient = new HttpClient(connectionManager);
		// These client-wide parameters apply to every method run on httpClient. That covers the
		// Solr select posts built in query and the worker that receives the client in submit.
		this.httpClient.getParams().setParameter("http.protocol.expect-continue", Boolean.TRUE);
		this.httpClient.getParams().setParameter("http.protocol.single-cookie-header", Boolean.TRUE);
		this.httpClient.getParams().setParameter("http.protocol.reject-relative-redirect", Boolean.FALSE);
		this.httpClient.getParams().setParameter("http.protocol.max-redirects", 99);
		this.httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", Boolean.TRUE);
		this.httpClient.getParams().setParameter("http.useragent", "Mozilla/5.0 (Windows; U; Windows NT 6.0; en-US; rv:1.9.2.3) Gecko/20100401 Firefox/3.6.3 GTB6 (.NET CLR 3.5.30729)");
		this.httpClient.getParams().setParameter("http.method.retry-handler", new DefaultHttpMethodRetryHandler());
		this.httpClient.getParams().setCookiePolicy("compatibility");

		// defaultFolder is not stored here. Save folders are resolved per client later through
		// plugin.getFileTransferFolder.
		this.plugin = plugin;
		this.renamingScheme = renamingScheme;
		this.serverURL = serverURL;
		// Keys are the random UUIDs handed out by openTransfer. A concurrent map is used because
		// uploads from several clients can open, write and close at the same time.
		this.transferMap = new ConcurrentHashMap<UUID, ITransferObject>();
	}

	public SubmitResult submit(String clientID, DocumentObject doc, String core) throws IOException
	{
		// A fresh worker is built for each document, sharing only the plugin, the HTTP client and
		// the renaming scheme with other calls.
		securityCheck(clientID);
		return new SmartDocServerWorker(plugin, doc, httpClient, renamingScheme).process();
	}

	public void dispose()
	{
		if (transferMap != null)
		{
			// Each entry is removed before it is closed, so the map ends empty and no transfer
			// stays registered after shutdown.
			for (UUID key : transferMap.keySet())
			{
				ITransferObject trans = transferMap.remove(key);
				trans.close();
			}
		}
	}

	/**
	 * The query is built with SolrJ but not executed through it. It is serialized to a query
	 * string, posted to the core's /select handler with httpClient, and the raw JSON body is
	 * returned. Null comes back when Solr is disabled, no server is found, the status is not 200,
	 * the body is empty, or any exception occurs (logged via Debug).
	 */
	public String query(String clientID, QueryObject params)
	{
		securityCheck(clientID);
		SolrClient solrServer = null;
		// The Solr server is looked up with the client ID and core carried inside params, not the
		// clientID argument that was security-checked.
		if (plugin.doUseSolr(params.getClientID()))
		{
			solrServer = plugin.getSolrServer(params.getClientID(), params.getCore());
		}
		if (solrServer != null)
		{
			PostMethod post = null;
			try
			{
				SolrQuery query = new SolrQuery(params.getQuery());
				query.setRequestHandler(params.getQueryType());
				query.setStart(params.getStart());
				// Rows are only set when positive. Zero or a negative count leaves Solr's own
				// default page size.
				if (params.getRows() > 0)
				{
					query.setRows(params.getRows());
				}
				if (params.getFilters().size() > 0)
				{
					query.setFilterQueries(params.getFilters().toArray(new String[] {}));
				}
				if (params.getFields().size() > 0)
				{
					query.setFields(params.getFields().toArray(new String[] {}));
				}
				if (params.isHighliting())
				{
					query.setHighlight(true);
					if (params.getHiliteFields().size() > 0)
					{
						for (String f : params.getHiliteFields())
						{
							if (!Utils.stringIsEmpty(f))
							{
								query.addHighlightField(f);
							}
						}
					}
					if (params.getHiliteFragSize() > 0)
						query.setHighlightFragsize(params.getHiliteFragSize());
					query.setHighlightRequireFieldMatch(params.isHiliteRequireFieldMatch());
					if (params.getHiliteSnippets() > 0)
						query.setHighlightSnippets(params.getHiliteSnippets());
					String s = params.getHiliteSimplePre();
					if (!Utils.stringIsEmpty(s))
						query.setHighlightSimplePre(s);
					s = params.getHiliteSimplePost();
					if (!Utils.stringIsEmpty(s))
						query.setHighlightSimplePost(s);
				}
				if (params.isFacet())
				{
					query.setFacet(true);
					if (params.getFacets().size() > 0)
					{
						for (String f : params.getFacets())
						{
							if (!Utils.stringIsEmpty(f))
							{
								// Each facet field is added on its own, and blank names are
								// skipped.
								query.addFacetField(new String[] { f });
							}
						}
					}
					if (params.isFacetMissing())
					{
						query.setFacetMissing(true);
					}
					if (!Utils.stringIsEmpty(params.getFacetSort()))
					{
						query.setFacetSort(params.getFacetSort());
					}
					if (params.getFacetLimit() > 0)
					{
						query.setFacetLimit(params.getFacetLimit());
					}
					if (params.getFacetMinCount() > 0)
					{
						query.setFacetMinCount(params.getFacetMinCount());
					}
					if (!Utils.stringIsEmpty(params.getFacetSort()))
					{
						query.setFacetSort(params.getFacetSort());
					}
				}
				if (params.getFilters().size() > 0)
				{
					query.setFilterQueries(params.getFilters().toArray(new String[] {}));
				}
				if (params.getSortBy().size() > 0)
				{
					String s;
					for (Pair<String, String> p : params.getSortBy())
					{
						if (p != null)
						{
							// A missing direction defaults to asc. Otherwise the value is trimmed
							// and lowercased, so " DESC " becomes "desc", which names an ORDER
							// constant. Any other word makes valueOf throw, which the catch below
							// turns into a null result.
							s = Utils.stringIsEmpty(p.getRight()) ? "asc" : p.getRight().trim().toLowerCase();
							query.addSort(p.getLeft(), SolrQuery.ORDER.valueOf(s));
						}
					}
				}
				query.setShowDebugInfo(params.isDebug());
				query.setIncludeScore(params.isIncludeScore());
				// toQueryString returns text starting with '?', for example "?q=x&start=0".
				// Appending "&wt=json" makes Solr answer in JSON.
				String queryString = query.toQueryString() + "&wt=json";
				// The base URL is only available on HttpSolrClient. Any other SolrClient type
				// fails the cast, which the catch below turns into a null result.
				String baseURL = ((HttpSolrClient) solrServer).getBaseURL();
				post = new PostMethod(baseURL + "/select");
				// drop the leading '?' of the query string
				post.setQueryString(queryString.substring(1));
				post.setRequestHeader("Content-Type", "application/x-www-form-urlencoded");
				int statusCode = httpClient.executeMethod(post);
				// Only 200 is accepted. Any other status becomes an IOException, which is logged
				// and yields null.
				if (statusCode != HttpStatus.SC_OK)
				{
					throw new IOException("Http connection error: " + post.getStatusText());
				}
				String result = post.getResponseBodyAsString();
				return Utils.stringIsEmpty(result) ? null : result;
			}
			catch (Exception ex)
			{
				Debug.error(ex);
			}
			finally
			{
				if (post != null)
				{
					// This runs after success and failure alike, so the pooled connection always
					// returns to the manager.
					post.releaseConnection();
				}
			}
		}
		return null;
	}

	public void optimize(String clientID, String core)
	{
		securityCheck(clientID);
		// This uses the plugin's static solrServer field rather than a per-client lookup. Any
		// failure is swallowed, so the caller gets no signal.
		if (SmartDocServerPlugin.solrServer != null)
		{
			try
			{
				SmartDocServerPlugin.solrServer.optimize();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Outcomes: a null id gives false; Solr enabled but no server found gives false; Solr disabled
	 * gives true without touching an index. A Solr error is rethrown as RuntimeException. The
	 * stored file is deleted only when the outcome is true.
	 */
	public boolean remove(String clientID, Object id, String fileName)
	{
		boolean complete = false;
		securityCheck(clientID);
		if (id != null)
		{
			SolrClient solrServer = null;
			if (plugin.doUseSolr(clientID))
			{
				solrServer = plugin.getSolrServer(clientID, null);
			}
			if (solrServer != null)
			{
				UpdateRequest req = new UpdateRequest();
				// The commit is sent with the delete in one request, with waitFlush and
				// waitSearcher both false.
				req.setAction(AbstractUpdateRequest.ACTION.COMMIT, false, false);
				UpdateResponse response;

				try
				{
					req.deleteById(id.toString());
					response = req.process(solrServer);
					// Status 0 in Solr's response header means success.
					if (response.getStatus() == 0)
					{
						complete = true;
					}
				}
				catch (Exception ex)
				{
					throw new RuntimeException(ex.getMessage(), ex);
				}
			}
			else
			// no solr server
			{
				if (plugin.doUseSolr(clientID))
				{
					complete = false;
				}
				else
				{
					complete = true;
				}
			}
		}
		else
		// no id, so we can do nothing
		{
			complete = false;
		}
		// the entry is removed, now delete the stored file
		if (complete && SmartDocUtils.isNotEmpty(fileName))
		{
			File saveFolder = plugin.getFileTransferFolder(clientID);
			File f = new File(saveFolder.getAbsoluteFile(), fileName);
			// A fileName such as "../other.pdf" that resolves outside the save folder returns
			// false without deleting, even though the index entry is already gone.
			if (!isInsideFolder(saveFolder, f))
				return false;
			// When the file is missing or is a directory, the earlier outcome is returned. The
			// delete result is returned only when a plain file exists.
			if (f != null && f.exists() && !f.isDirectory())
				return f.delete();
		}
		return complete;
	}

	public boolean pingSolrServer(String clientID)
	{
		boolean result = false;
		securityCheck(clientID);
		SolrClient solrServer = null;
		if (plugin.doUseSolr(clientID))
		{
			solrServer = plugin.getSolrServer(clientID, null);
		}
		if (solrServer != null)
		{
			try
			{
				SolrPingResponse response = solrServer.ping();
				// Any exception leaves result false, so an unreachable server and a non-zero
				// status look the same to the caller.
				if (response.getStatus() == 0)
				{
					result = true;
				}

			}
			catch (Exception e)
			{
			}
		}
		return result;
	}

	public boolean pingSolrServer(String clientID, String solrURL)
	{
		// An empty URL falls back to the configured server. Otherwise a temporary client is built
		// for the given URL and closed by try-with-resources.
		if (SmartDocUtils.isEmpty(solrURL))
			return pingSolrServer(clientID);
		securityCheck(clientID);
		try (SolrClient solrServer = new HttpSolrClient.Builder(solrURL).build())
		{
			return solrServer.ping().getStatus() == 0;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public boolean removeAll(String clientID)
	{
		boolean complete = true;
		securityCheck(clientID);
		if (plugin.doUseSolr(clientID))
		{
			SolrClient solrServer = plugin.getSolrServer(clientID, null);
			try
			{
				// The && chain short-circuits: commit runs only if the delete-all returned status
				// 0. A null server yields false, which also keeps the stored files.
				complete = solrServer != null && solrServer.deleteByQuery("*:*").getStatus() == 0 && solrServer.commit().getStatus() == 0;
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
		// the entries are removed, now delete the stored files
		File saveFolder = plugin.getFileTransferFolder(clientID);
		// When Solr is not used, complete stays true, so files are cleared whenever the client
		// stores on the server.
		if (complete && saveFolder != null && plugin.isStoreOnServer(clientID))
		{
			File[] files = saveFolder.listFiles();
			// Entries inside the save folder are deleted but the folder itself is kept. One failed
			// top-level delete makes the result false, but the remaining entries are still
			// attempted.
			for (int i = 0; files != null && i < files.length; i++)
				complete &= deleteAll(files[i]);
		}
		return complete;
	}

	/**
	 * Deletion is depth-first. Children's results are ignored, so the return value is whether f
	 * itself went away, which fails if any child remained. For a plain file listFiles gives null
	 * and only f is deleted.
	 */
	private static boolean deleteAll(File f)
	{
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteAll(children[i]);
		return f.delete();
	}

	public UUID openTransfer(String clientID, DocumentObject doc) throws IOException
	{
		securityCheck(clientID);
		// The folder comes from the client ID inside the document, not the checked clientID
		// argument.
		File saveFolder = plugin.getFileTransferFolder(doc.getClientID());
		{
			File parent = null;
			String newPath = doc.getNewPath();
			if (SmartDocUtils.isNotEmpty(newPath))
			{
				newPath = newPath.trim();
				// newPath must begin with '/'. For example, "/invoices/x" is stripped to
				// "invoices/x" and resolved under the save folder.
				if (newPath.charAt(0) != '/')
					throw new IllegalArgumentException("Document " + PluginHelp.getString("params.document.newPath") + " (" + newPath + " should start with a '/'");
				newPath = newPath.substring(1);
				parent = new File(saveFolder.getAbsoluteFile(), newPath);
				// The canonical-path check rejects values like "/../elsewhere" before any
				// directory is created.
				if (!isInsideFolder(saveFolder, parent))
					throw new IllegalArgumentException("Document " + PluginHelp.getString("params.document.newPath") + " (" + newPath + ") is outside of the save folder");
				if (!parent.exists() && !parent.mkdirs())
					throw new IOException("Parent path " + parent.getName() + " cannot be created!");
			}
			// An explicit new name wins. Otherwise the name is derived from the renaming scheme,
			// original file name, document UUID and extension.
			String newName = SmartDocUtils.isNotEmpty(doc.getNewName()) ? doc.getNewName() : SmartDocUtils.renameFile(renamingScheme, doc.getFileName(), doc.getUUID(),
					doc.getExtension());
			// The parent is used only if it exists as a directory, which mkdirs above ensures.
			// Otherwise the file goes directly in the save folder.
			File f = new File((parent != null && parent.isDirectory() ? parent.getAbsoluteFile() : saveFolder.getAbsoluteFile()), newName);
			if (!isInsideFolder(saveFolder, f))
				throw new IllegalArgumentException("File " + newName + " is outside of the save folder");
			// An existing file is reused as the target. Otherwise creation is retried once after
			// creating the missing parent directories.
			if (!f.exists() && !f.createNewFile())
			{
				parent = f.getParentFile();
				if (!parent.mkdirs() || !f.createNewFile())
				{
					throw new IOException("File " + f.getName() + " cannot be created!");
				}
			}
			ITransferObject to = new ToFileTransferObject(f);
			// writeBytes and closeTransfer find the transfer by this UUID alone.
			UUID id = UUID.randomUUID();
			transferMap.put(id, to);
			return id;
		}
	}

	public void writeBytes(UUID uuid, byte[] bytes, int start, int length) throws IOException
	{
		// An unknown or already closed UUID ends in an IOException.
		ITransferObject to = transferMap.get(uuid);
		if (to == null)
		{
			throw new IOException("Unkown uuid for writeBytes");
		}
		to.write(bytes, start, length);
	}

	public String closeTransfer(UUID uuid)
	{
		// Removing first means a second close of the same UUID returns null instead of closing
		// again. Otherwise the close result is cast to String.
		ITransferObject to = transferMap.remove(uuid);
		return to == null ? null : (String) to.close();
	}

	public String getServerURL()
	{
		return serverURL;
	}

	public String getServerURL(String clientID)
	{
		securityCheck(clientID);
		return serverURL;
	}

	public boolean isStoreOnServer(String clientID)
	{
		securityCheck(clientID);
		return plugin.isStoreOnServer(clientID);
	}

	public void setStoreOnServer(String clientID, boolean store)
	{
		securityCheck(clientID);
	}

	public boolean isUseSolrServer(String clientID)
	{
		securityCheck(clientID);
		return plugin.doUseSolr(clientID);
	}

	public void setUseSolrServer(String clientID, boolean useSolr)
	{
		securityCheck(clientID);
		plugin.setUseSolr(clientID, useSolr);

	}

	public void setSolrServer(String clientID, String solrURL)
	{
		securityCheck(clientID);
		plugin.setSolrServer(clientID, solrURL);
	}

	public void setSaveFolder(String clientID, String saveFolder)
	{
		securityCheck(clientID);
		plugin.setSaveFolder(clientID, saveFolder);
	}

	public String getSolrServer(String clientID)
	{
		securityCheck(clientID);
		return plugin.getSolrServerURL(clientID);
	}

	public String getSaveFolder(String clientID)
	{
		securityCheck(clientID);
		return plugin.getSaveFolder(clientID);
	}

	/**
	 * Checks whether a file lies within the given folder (or is the folder itself)
	 */
	private static boolean isInsideFolder(File folder, File f)
	{
		try
		{
			// Canonical paths resolve ".." and symlinks. The trailing separator keeps base
			// "/data/save" from accepting "/data/save2/x". An IOException counts as outside.
			String base = folder.getCanonicalPath();
			String path = f.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.equals(base) || path.startsWith(prefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Checks if the incoming request is authorized
	 * 
	 * @param clientID
	 *            the Servoy client_id
	 * @throws SecurityException
	 *             when access is denied.
	 */
	private void securityCheck(String clientID)
	{
		// Checks are skipped in Developer. Otherwise the ID must be non-empty and belong to a
		// server process or an authenticated client.
		if (!plugin.isInDeveloper() && (SmartDocUtils.isEmpty(clientID) || !(plugin.getApp().isServerProcess(clientID) || plugin.getApp().isAuthenticated(clientID))))
		{
			throw new SecurityException("Rejected unauthenticated access");
		}
	}
}
