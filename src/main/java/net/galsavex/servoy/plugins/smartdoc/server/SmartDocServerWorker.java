/*
 * Turns one submitted document into a SubmitResult: get its bytes, extract the text, clean it and
 * build a summary, then index it. The bytes come from a file already in the client's save folder
 * when the document has a path. Otherwise they come from an HTTP GET of its URL, and that download
 * is written to the folder only when the client stores files on the server. A URL that cannot be
 * read comes back as an error result, while extraction, storage and Solr failures are thrown.
 */
package net.galsavex.servoy.plugins.smartdoc.server;

import com.servoy.j2db.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import net.galsavex.servoy.plugins.smartdoc.client.SubmitResult;
import net.galsavex.servoy.plugins.smartdoc.utils.DocumentObject;
import net.galsavex.servoy.plugins.smartdoc.utils.InvalidFormatException;
import net.galsavex.servoy.plugins.smartdoc.utils.MimeExtensions;
import net.galsavex.servoy.plugins.smartdoc.utils.PluginHelp;
import net.galsavex.servoy.plugins.smartdoc.utils.SmartDocUtils;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.PasswordProvider;
import org.apache.tika.sax.BodyContentHandler;
import org.xml.sax.SAXException;

/**
 * Processes one submitted document on the server: reads its content (the file sent with openTransfer, or its
 * URL with its login), extracts its text with Apache Tika, applies the trim and replace rules, makes its
 * summary and title and adds it with its extras to Solr when this client uses Solr.
 */
public class SmartDocServerWorker
{
	/** The Solr field of the text when the document names none (contentTag) */
	private static final String CONTENT_FIELD = "content";
	/** The Solr field of the summary when the document names none (summaryTag) */
	private static final String SUMMARY_FIELD = "summary";
	/** The summary length when the document gives none (maxSummaryLength) */
	private static final int SUMMARY_LENGTH = 250;

	private final SmartDocServerPlugin plugin;
	private final DocumentObject doc;
	private final HttpClient httpClient;
	/**
	 * Used only to name a fetched URL document that is stored and has no newName of its own.
	 */
	private final String renamingScheme;

	public SmartDocServerWorker(SmartDocServerPlugin plugin, DocumentObject doc, HttpClient httpClient, String renamingScheme)
	{
		this.plugin = plugin;
		this.doc = doc;
		this.httpClient = httpClient;
		this.renamingScheme = renamingScheme;
	}

	/**
	 * @return the result of the document (error EXCEPTION_BAD_URL when its URL cannot be read)
	 * @throws InvalidFormatException when its text cannot be extracted
	 * @throws IOException when it cannot be read, stored or indexed
	 */
	public SubmitResult process() throws IOException
	{
		final String clientID = doc.getClientID();
		final File folder = plugin.getFileTransferFolder(clientID);
		final boolean store = plugin.isStoreOnServer(clientID);
		File stored = null;
		byte[] content;
		String mimeType = null;
		// A non-null path means the bytes were sent with openTransfer and sit under
		// newPath/newName. mimeType stays null here, so Tika detects it.
		if (doc.getPath() != null)
		{
			// the client sent the file with openTransfer
			stored = target(folder, doc.getNewPath(), doc.getNewName());
			content = Files.readAllBytes(stored.toPath());
		}
		else
		{
			final GetMethod get;
			try
			{
				// GetMethod rejects a malformed URL with a runtime exception, which becomes an
				// error result instead of being thrown.
				get = new GetMethod(doc.getUrl());
			}
			catch (RuntimeException ex)
			{
				return error(SubmitResult.EXCEPTION_BAD_URL, "Bad URL " + doc.getUrl() + ": " + ex.getMessage());
			}
			try
			{
				final HttpState state = new HttpState();
				if (doc.getLogin() != null)
				{
					state.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(doc.getLogin(), doc.getPassword()));
					get.setDoAuthentication(true);
				}
				// A null host configuration makes the client take the host and port from the
				// method's URL.
				final int status = httpClient.executeMethod(null, get, state);
				if (status != HttpStatus.SC_OK)
				{
					// Any status other than 200 gives an error result, and the finally block below
					// still runs.
					return error(SubmitResult.EXCEPTION_BAD_URL, "HTTP " + status + " " + get.getStatusText() + " for " + doc.getUrl());
				}
				content = get.getResponseBody();
				final Header type = get.getResponseHeader("Content-Type");
				// Parameters are cut off, so "text/html; charset=UTF-8" becomes "text/html".
				mimeType = type == null ? null : type.getValue().split(";")[0].trim();
			}
			catch (IOException | IllegalStateException ex)
			{
				return error(SubmitResult.EXCEPTION_BAD_URL, "Cannot read " + doc.getUrl() + ": " + ex);
			}
			finally
			{
				// Returns the connection to the HttpClient on every path, including the early
				// error returns.
				get.releaseConnection();
			}
			String name = new URL(doc.getUrl()).getPath();
			// The name is the last path segment of the URL, and is empty for a URL ending in a
			// slash.
			name = name.substring(name.lastIndexOf('/') + 1);
			String extension = SmartDocUtils.getExtension(name);
			// Only a name without an extension gets one from the response type. For example, a URL
			// ending in a slash served as text/html becomes "index." plus the extension
			// MimeExtensions gives.
			if (SmartDocUtils.isEmpty(extension) && mimeType != null && MimeExtensions.getReverse(mimeType) != null)
			{
				extension = MimeExtensions.getReverse(mimeType);
				name = (name.length() == 0 ? "index" : name) + "." + extension;
			}
			doc.setFileName(name);
			doc.setExtension(extension);
			doc.setLength(content.length);
			// Only a stored URL document gets a file, so stored stays null otherwise.
			if (store)
			{
				final String newName = SmartDocUtils.isNotEmpty(doc.getNewName()) ? doc.getNewName() : SmartDocUtils.renameFile(renamingScheme, name, doc.getUUID(),
					extension);
				stored = target(folder, doc.getNewPath(), newName);
				stored.getParentFile().mkdirs();
				Files.write(stored.toPath(), content);
				doc.setNewName(newName);
			}
		}

		// extract the text
		final Metadata metadata = new Metadata();
		if (doc.getFileName() != null)
		{
			metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, doc.getFileName());
		}
		if (mimeType != null)
		{
			metadata.set(Metadata.CONTENT_TYPE, mimeType);
		}
		final ParseContext context = new ParseContext();
		if (doc.getPdfPassword() != null)
		{
			context.set(PasswordProvider.class, new PasswordProvider()
			{
				public String getPassword(Metadata m)
				{
					return doc.getPdfPassword();
				}
			});
		}
		// -1 removes the handler's character limit, so long documents are not cut off with an
		// exception.
		final BodyContentHandler handler = new BodyContentHandler(-1);
		try
		{
			new AutoDetectParser().parse(new ByteArrayInputStream(content), handler, metadata, context);
		}
		catch (TikaException | SAXException ex)
		{
			throw new InvalidFormatException(doc.getFileName() + " cannot be read: " + ex.getMessage());
		}
		String text = handler.toString();
		// The type Tika reports replaces the header type, without its parameters.
		mimeType = metadata.get(Metadata.CONTENT_TYPE) == null ? mimeType : metadata.get(Metadata.CONTENT_TYPE).split(";")[0];

		// trim and replace rules
		if (Boolean.TRUE.equals(doc.getTrimUnwantedSpaces()))
		{
			text = SmartDocUtils.MULTI_SPACE_REMOVER.matcher(text).replaceAll(" ");
			text = SmartDocUtils.SPACE_REMOVER.matcher(text).replaceAll(" ");
			text = SmartDocUtils.MULTI_LINE_REMOVER.matcher(text).replaceAll("\n");
			text = text.trim();
		}
		if (doc.getPatterns() != null)
		{
			for (Pair<String, String> rule : doc.getPatterns())
			{
				if (rule != null)
				{
					// Each rule is a regular expression and a String.replaceAll replacement. They
					// apply in list order, each to the previous result, so $1 on the right side
					// refers to a group.
					text = text.replaceAll(rule.getLeft(), rule.getRight());
				}
			}
		}

		// summary and title
		final int max = doc.getMaxSummaryLength() != null ? doc.getMaxSummaryLength().intValue() : SUMMARY_LENGTH;
		String summary = text.trim();
		// Example with max 250 and a 300-character text: if the last space at or before index 250
		// is at 240, the summary is the first 240 characters. With no space there, it is cut at
		// exactly 250.
		if (summary.length() > max)
		{
			final int space = summary.lastIndexOf(' ', max);
			summary = summary.substring(0, space > 0 ? space : max);
		}
		if (doc.getTitle() == null)
		{
			final String title = metadata.get(TikaCoreProperties.TITLE);
			// The document's own metadata title is used, and if it has none, the file name.
			doc.setTitle(SmartDocUtils.isNotEmpty(title) ? title.trim() : doc.getFileName());
		}

		// index
		boolean indexed = false;
		if (plugin.doUseSolr(clientID))
		{
			final SolrClient solr = plugin.getSolrServer(clientID, null);
			if (solr == null)
			{
				throw new IOException("No Solr server for this client");
			}
			final SolrInputDocument solrDoc = new SolrInputDocument();
			solrDoc.addField("id", String.valueOf(doc.getUUID()));
			solrDoc.addField("title", doc.getTitle());
			solrDoc.addField(SmartDocUtils.isNotEmpty(doc.getContentTag()) ? doc.getContentTag() : CONTENT_FIELD, text);
			solrDoc.addField(SmartDocUtils.isNotEmpty(doc.getSummaryTag()) ? doc.getSummaryTag() : SUMMARY_FIELD, summary);
			solrDoc.addField("url", doc.getUrl());
			solrDoc.addField("path", doc.getPath());
			solrDoc.addField("filename", doc.getFileName());
			solrDoc.addField("newname", doc.getNewName());
			solrDoc.addField("newpath", doc.getNewPath());
			solrDoc.addField("extension", doc.getExtension());
			solrDoc.addField("mimetype", mimeType);
			solrDoc.addField("filesize", Long.valueOf(doc.getLength()));
			solrDoc.addField("lastmodified", doc.getLastModified());
			if (doc.getExtras() != null)
			{
				for (Map.Entry<String, Object> extra : doc.getExtras().entrySet())
				{
					final Object value = extra.getValue();
					// Numbers, booleans and dates keep their type, and every other value is added
					// as its text.
					solrDoc.addField(extra.getKey(), value instanceof Number || value instanceof Boolean || value instanceof Date ? value : String.valueOf(value));
				}
			}
			try
			{
				// Each document is committed at once, so indexed turns true only after both the
				// add and the commit succeed.
				solr.add(solrDoc);
				solr.commit();
				indexed = true;
			}
			catch (Exception ex)
			{
				throw new IOException("Solr: " + ex.getMessage(), ex);
			}
		}
		// Only a file sent with openTransfer can reach here with store false, since a fetched URL
		// gets a file only when it is stored.
		if (!store && stored != null)
		{
			// sent only to be indexed
			stored.delete();
		}

		final SubmitResult result = doc.createResult();
		result.add(PluginHelp.getString("result.summary"), summary);
		result.add(PluginHelp.getString("result.mimetype"), mimeType);
		result.add(PluginHelp.getString("result.contentlength"), Integer.valueOf(text.length()));
		result.add(PluginHelp.getString("result.indexed"), Boolean.valueOf(indexed));
		return result;
	}

	/**
	 * The code and message are set on the result and also added as entries, so they can be read
	 * either way.
	 */
	private SubmitResult error(int code, String message)
	{
		final SubmitResult result = doc.createResult();
		result.setError(code);
		result.setErrorMessage(message);
		result.add(PluginHelp.getString("result.errorcode"), Integer.valueOf(code));
		result.add(PluginHelp.getString("result.errormessage"), message);
		return result;
	}

	/**
	 * The file of a document in the save folder, under its newPath (as openTransfer places it).
	 */
	private static File target(File folder, String newPath, String name) throws IOException
	{
		// Example: folder /data, newPath "/a/b" and name x.pdf give /data/a/b/x.pdf. One leading
		// slash is removed so that newPath stays relative.
		File parent = folder.getAbsoluteFile();
		if (SmartDocUtils.isNotEmpty(newPath))
		{
			parent = new File(parent, newPath.trim().replaceFirst("^/", ""));
		}
		final File f = new File(parent, name);
		// Both sides are canonical, so .. segments are resolved first. The added separator keeps
		// /data2 from counting as inside /data.
		if (!f.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator))
		{
			throw new IllegalArgumentException("File " + name + " is outside of the save folder");
		}
		return f;
	}
}
