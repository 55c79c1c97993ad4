/*
 * Converts values passed from the plugin's JavaScript API (Rhino objects) into Java maps, document
 * descriptors and query parameters, with helpers for files, folders, renaming and stream copying.
 * Property names are not written as literals; each lookup passes a key through get, which resolves
 * it with PluginHelp.getString. createDocuments is the main path: it reads batch-wide settings,
 * turns each script document into a map with getMapFromScriptable, builds a DocumentObject in
 * createDocumentObject, then fills the fields it left unset from the batch settings.
 * createQueryParameters does the same for search requests, relying on getInt and getBoolean to
 * accept numbers, strings and booleans alike. All members are static, and the only state is
 * constants read at class initialization.
 */
package net.galsavex.servoy.plugins.smartdoc.utils;

import com.servoy.j2db.util.Debug;
import com.servoy.j2db.util.Pair;
import com.servoy.j2db.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileSystemView;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * Utility class for use within the bundle
 */
public class SmartDocUtils
{
	public static final int[] PDF_MAGIC_NUMBER = new int [] { 0x25, 0x50, 0x44, 0x46 };

	/**
	 * Platform line separator from the system properties, so its value differs between operating
	 * systems.
	 */
	public static final String LF = System.getProperty("line.separator");

	/**
	 * These settings are read through PluginHelp.getString once, when the class initializes.
	 */
	public static final String PLUGIN_NAME = PluginHelp.getString("plugin.name");

	public static final String SAVE_FOLDER = PluginHelp.getString("plugin.smartDocPlugin.saveToFolder");

	public static final String RENAMING_SCHEME = PluginHelp.getString("plugin.smartDocPlugin.renamingScheme");

	public static final String SERVICE_NAME = PluginHelp.getString("plugin.rmi.signature");

	public static final String SERVLET_NAME = PluginHelp.getString("plugin.servlet.signature");;

	public static final String SERVER_URL = PluginHelp.getString("plugin.smartDocPlugin.servoy.url");

	public static final String SOLR_URL = PluginHelp.getString("plugin.smartDocPlugin.solrServer.url");

	public static final String USE_SOLR = PluginHelp.getString("plugin.smartDocPlugin.useSolr");

	public static final String STORE = PluginHelp.getString("plugin.smartDocPlugin.store");

	/**
	 * Matches tab runs with spaces on either side, tab runs alone, or runs of non-breaking spaces
	 * (U+00A0); plain space runs are left to SPACE_REMOVER.
	 */
	public static final Pattern MULTI_SPACE_REMOVER = Pattern.compile("( +\\t+)|(\\t+ +)|(\\t+)|(\\u00A0+)");

	public static final Pattern SPACE_REMOVER = Pattern.compile("( +)");

	/**
	 * Alternatives are tried left to right, so a newline run together with neighbouring tabs or
	 * spaces matches as one piece before a bare newline run does.
	 */
	public static final Pattern MULTI_LINE_REMOVER = Pattern.compile("(\\n+\\t+)|(\\t+\\n+)|(\\n+ +)|( +\\n+)|(\\n+)|(\\r+)|(\\r+\\n+)|(\\n+\\r+)");

	public static final Pattern LINE_REMOVER = Pattern.compile("(\\n+)");

	/**
	 * Chunk size in bytes for the copy loop in sink.
	 */
	private static final int BUFFER_SIZE = 8192;

	/**
	 * Private because the class has only static members and is never instantiated.
	 */
	private SmartDocUtils()
	{
	}

	/*********************************************************************************************************
	 * VARIOUS CONVERTER FUNCTIONS
	 ********************************************************************************************************/

	public static Map<String, Object> getMapFromScriptable(Scriptable obj)
	{

		// Stays null until the first non-null value, so a null object, one without ids, or one
		// whose every property is null all give null rather than an empty map; callers must check
		// for that.
		Map<String, Object> parameters = null;

		if (obj != null)
		{
			Object[] ids = obj.getIds();
			if (ids != null && ids.length > 0)
			{
				for (Object id : ids)
				{
					// Ids of array-like objects can be numbers; each is turned into its string
					// form and looked up by name.
					String key = id.toString();
					Object value = obj.get(key, obj);
					if (value != null)
					{
						if (parameters == null)
						{
							parameters = new HashMap<String, Object>();
						}
						parameters.put(key, value);
					}
				}
			}
		}
		return parameters;
	}

	public static Object[] unwrapNativeArray(Object o)
	{
		if (o != null && (o instanceof NativeArray))
		{
			NativeArray a = (NativeArray) o;
			Object[] items = a.toArray();
			// Elements wrapping Java objects are replaced by those objects; plain script values
			// such as strings, numbers or nested script objects stay as they are.
			for (int i = 0; i < items.length; i++)
				if (items[i] instanceof Wrapper)
					items[i] = ((Wrapper) items[i]).unwrap();
			return items;
		}
		// Anything that is not a script array, null included, gives null rather than an empty
		// array.
		return null;
	}

	public static Scriptable getScriptableFromMap(Map<String, Object> map)
	{
		// Each enter is matched by the exit in the finally block, on success, on failure and on
		// the early return alike.
		Context cx = Context.enter();
		try
		{
			// A fresh standard scope is built per call; each map entry becomes a permanent
			// property, which script code cannot delete.
			ScriptableObject object = cx.initStandardObjects();
			for (String key : map.keySet())
			{
				Object value = map.get(key);
				object.defineProperty(key, value, ScriptableObject.PERMANENT);
			}
			return object;
		}
		catch (Exception ex)
		{
			// A null map fails at keySet inside the try, so it is logged here and null is
			// returned.
			Debug.error(ex);
		}
		finally
		{
			Context.exit();
		}
		return null;
	}

	/*********************************************************************************************************
	 * CREATE OBJECTS
	 ********************************************************************************************************/

	public static List<DocumentObject> createDocuments(Map<String, Object> map, String clientID)
	{
		// Batch-wide settings are read first and applied afterwards to each built document. The
		// accepted list is made only from a non-empty array, and that one list instance is handed
		// to every document.
		List<String> accepted = null;
		Object o = map.get(get("params.accepted"));
		if (o != null && (o instanceof NativeArray))
		{
			Object[] acc = SmartDocUtils.unwrapNativeArray(o);
			if (acc != null && acc.length > 0)
			{
				accepted = Collections.synchronizedList(new ArrayList<String>());
				for (Object ac : acc)
					accepted.add(ac.toString());
			}
		}

		o = map.get(get("params.defaultLogin"));
		String defaultLogin = o == null ? null : o.toString();
		o = map.get(get("params.defaultPassword"));
		String defaultPassword = o == null ? null : o.toString();
		o = map.get(get("params.trimUnwantedSpaces"));
		boolean trimUnwantedSpaces = o == null ? false : Utils.getAsBoolean(o);
		o = map.get(get("params.document.newPath"));
		String newPath = o == null ? null : o.toString();
		// A single rule object gives a one-element array, an array gives one entry per element,
		// and a missing value gives null.
		Pair<String, String>[] rules = getRules(map.get(get("params.replaceRules")));

		o = map.get(get("params.contentTag"));
		String contentTag = o == null ? null : o.toString();

		o = map.get(get("params.summaryTag"));
		String summaryTag = o == null ? null : o.toString();

		o = map.get(get("params.maxSummaryLength"));
		// Numbers are truncated (12.9 becomes 12), digit strings are parsed, and anything else,
		// "12.5" included, leaves the length unset.
		Integer maxLength = null;
		if (o != null)
		{
			if (o instanceof Number)
			{
				maxLength = ((Number) o).intValue();
			}
			else if (o instanceof String)
			{
				try
				{
					maxLength = Integer.parseInt(o.toString());
				}
				catch (NumberFormatException nex)
				{
					maxLength = null;
				}
			}
		}

		Object obj = map.get(get("params.documents"));
		List<DocumentObject> documents = null;
		// NativeArray is itself Scriptable, so this test must come before the single-object branch
		// or an array would be read as one document.
		if (obj instanceof NativeArray)
		{
			Object[] objects = SmartDocUtils.unwrapNativeArray(obj);
			if (objects != null)
			{
				for (Object script : objects)
				{
					// Non-script elements are skipped, as are documents createDocumentObject
					// rejects; if none is kept, documents stays null and null is returned.
					if (script instanceof Scriptable)
					{
						Map<String, Object> parsed = getMapFromScriptable((Scriptable) script);
						DocumentObject doc = createDocumentObject(parsed);
						if (doc != null)
						{
							if (documents == null)
								documents = Collections.synchronizedList(new LinkedList<DocumentObject>());

							// Values a document set itself win: most batch settings fill only
							// fields still null, while login, password and the accepted list
							// overwrite whenever given, and the client id is always set.
							if (defaultLogin != null)
								doc.setDefaultLogin(defaultLogin);
							if (defaultPassword != null)
								doc.setDefaultPassword(defaultPassword);
							if (accepted != null)
								doc.setAccepted(accepted);
							if (doc.getTrimUnwantedSpaces() == null)
								doc.setTrimUnwantedSpaces(Boolean.valueOf(trimUnwantedSpaces));
							// When both the document and the batch have rules they are merged in
							// mergeRules; otherwise whichever exists is used.
							if (doc.getPatterns() == null)
								doc.setPatterns(rules);
							else if (rules != null)
								doc.setPatterns(mergeRules(doc.getPatterns(), rules));
							if (doc.getContentTag() == null)
								doc.setContentTag(contentTag);
							if (doc.getSummaryTag() == null)
								doc.setSummaryTag(summaryTag);
							if (doc.getMaxSummaryLength() == null)
								doc.setMaxSummaryLength(maxLength);
							if (doc.getNewPath() == null)
								doc.setNewPath(newPath);
							doc.setClientID(clientID);
							documents.add(doc);
						}
					}
				}
				return documents;
			}
		}
		else if (obj instanceof Scriptable)
		{
			// A single script object is handled as a one-document batch with the same defaulting
			// as above.
			Map<String, Object> parsed = getMapFromScriptable((Scriptable) obj);
			DocumentObject doc = createDocumentObject(parsed);
			if (doc != null)
			{
				if (documents == null)
					documents = Collections.synchronizedList(new LinkedList<DocumentObject>());

				if (defaultLogin != null)
					doc.setDefaultLogin(defaultLogin);
				if (defaultPassword != null)
					doc.setDefaultPassword(defaultPassword);
				if (accepted != null)
					doc.setAccepted(accepted);
				if (doc.getTrimUnwantedSpaces() == null)
					doc.setTrimUnwantedSpaces(Boolean.valueOf(trimUnwantedSpaces));
				if (doc.getPatterns() == null)
					doc.setPatterns(rules);
				else if (rules != null)
					doc.setPatterns(mergeRules(doc.getPatterns(), rules));
				if (doc.getContentTag() == null)
					doc.setContentTag(contentTag);
				if (doc.getSummaryTag() == null)
					doc.setSummaryTag(summaryTag);
				if (doc.getMaxSummaryLength() == null)
					doc.setMaxSummaryLength(maxLength);
				if (doc.getNewPath() == null)
					doc.setNewPath(newPath);
				doc.setClientID(clientID);
				documents.add(doc);
			}
		}
		// Null here means the documents entry was missing, of another type, or produced no
		// document.
		return documents;
	}

	private static Pair<String, String>[] mergeRules(Pair<String, String>[] patterns, Pair<String, String>[] rules)
	{
		// The TreeSet relies on Pair's compareTo, a null rule (one without a pattern) first. Pairs that
		// compare equal are kept once, and the result comes back in that sort order, not in the order
		// the rules were given.
		Set<Pair<String, String>> pairs = new TreeSet<Pair<String, String>>(Comparator.nullsFirst(Comparator.<Pair<String, String>> naturalOrder()));
		pairs.addAll(Arrays.asList(rules));
		pairs.addAll(Arrays.asList(patterns));
		return pairs.toArray(new Pair[0]);
	}

	private static DocumentObject createDocumentObject(Map<String, Object> map)
	{
		// Rejection for a missing id or source comes only after every field has been read.
		if (map == null)
			return null;

		Comparable<?> UUID = null;

		String login = null;
		String password = null;
		String pdfPassword = null;
		String url = null;
		File file = null;
		String fileName = null;
		String path = null;
		String newPath = null;
		String newName = null;
		String extension = null;
		Date lastModified = null;
		Long size = null;
		Boolean trimUnwantedSpaces = null;
		Map<String, Object> extras = null;
		String contentTag = null;
		String summaryTag = null;
		Integer maxLength = null;
		String title = null;
		Object o = null;

		o = map.get(get("result.id"));
		// The id keeps only its string form, whatever its script type.
		UUID = o == null ? null : o.toString();

		o = map.get(get("params.document.login"));
		login = o == null ? null : o.toString();

		o = map.get(get("params.document.password"));
		password = o == null ? null : o.toString();

		o = map.get(get("params.document.pdfPassword"));
		pdfPassword = o == null ? null : o.toString();

		o = map.get(get("result.url"));
		url = o == null ? null : o.toString();

		o = map.get(get("params.document.file"));
		// Resolving the file also writes name, extension, size and modification date into map, so
		// the later reads of result.lastmodified and result.filesize see the file's values rather
		// than the caller's; this read must stay before them.
		file = o == null ? null : SmartDocUtils.getFileFromArg(o, map);
		fileName = file == null ? null : file.getName();
		path = file == null ? null : file.getAbsolutePath();

		o = map.get(get("params.document.newPath"));
		newPath = o == null ? null : o.toString();

		o = map.get(get("params.document.newName"));
		newName = o == null ? null : o.toString();
		// Taken from the file name only: "scan.final.pdf" gives "pdf", a name without a dot gives
		// "", and no file gives null.
		extension = getExtension(fileName);

		o = map.get(get("result.lastmodified"));
		// A script Date object is converted to java.util.Date; a Date placed by addFileInfo passes
		// straight through.
		if (o instanceof Scriptable && "Date".equals(((Scriptable) o).getClassName()))
			o = Context.jsToJava(o, Date.class);
		lastModified = o == null || !(o instanceof Date) ? null : (Date) o;

		o = map.get(get("result.filesize"));
		// Only a Long is kept; addFileInfo always supplies one for files, while other numeric
		// types give null.
		size = o == null || !(o instanceof Long) ? null : (Long) o;
		o = map.get(get("params.document.trimUnwantedSpaces"));
		trimUnwantedSpaces = o == null ? null : new Boolean(Utils.getAsBoolean(o));
		Pair<String, String>[] rules = getRules(map.get(get("params.document.replaceRules")));

		o = map.get(get("params.document.extras"));
		extras = o == null || !(o instanceof Scriptable) ? null : getMapFromScriptable((Scriptable) o);

		o = map.get(get("params.document.contentTag"));
		contentTag = o == null ? null : o.toString();

		o = map.get(get("params.document.summaryTag"));
		summaryTag = o == null ? null : o.toString();

		o = map.get(get("params.document.maxSummaryLength"));
		maxLength = null;
		if (o != null)
		{
			if (o instanceof Number)
			{
				maxLength = ((Number) o).intValue();
			}
			else if (o instanceof String)
			{
				try
				{
					maxLength = Integer.parseInt(o.toString());
				}
				catch (NumberFormatException nex)
				{
					maxLength = null;
				}
			}
		}
		o = map.get(get("params.document.title"));
		title = o == null ? null : o.toString();

		// A document needs an id and a source, a URL or a file; otherwise null tells
		// createDocuments to skip it.
		if (UUID == null || url == null && file == null)
			return null;

		DocumentObject doc = new DocumentObject(UUID);
		if (url != null)
			doc.setUrl(url);
		if (file != null)
			doc.setFile(file);
		if (fileName != null)
			doc.setFileName(fileName);
		if (path != null)
			doc.setPath(path);
		if (newPath != null)
			doc.setNewPath(newPath);
		if (newName != null)
			doc.setNewName(newName);
		if (extension != null)
			doc.setExtension(extension);
		if (login != null)
			doc.setLogin(login);
		if (password != null)
			doc.setPassword(password);
		if (pdfPassword != null)
			doc.setPdfPassword(pdfPassword);
		if (lastModified != null)
			doc.setLastModified(lastModified);
		if (size != null)
			doc.setLength(size);
		if (extras != null)
			doc.setExtras(extras);
		if (contentTag != null)
			doc.setContentTag(contentTag);
		if (summaryTag != null)
			doc.setSummaryTag(summaryTag);
		if (maxLength != null)
			doc.setMaxSummaryLength(maxLength);
		if (title != null)
			doc.setTitle(title);
		// Set even when null, so createDocuments can see that the document gave no value and apply
		// the batch default.
		doc.setTrimUnwantedSpaces(trimUnwantedSpaces);
		doc.setPatterns(rules);
		return doc;
	}

	private static File getFileFromArg(Object o, Map<String, Object> map)
	{
		File file = null;
		// Accepts a path string, a File, or a script wrapper around a File or a JSFile from the
		// Servoy file plugin; any other type gives null.
		if (o instanceof String)
		{
			file = new File((String) o);
		}
		else if (o instanceof File)
		{
			file = (File) o;
		}
		else if (o instanceof NativeJavaObject)
		{
			Object js = ((NativeJavaObject) o).unwrap();
			if (js instanceof File)
			{
				file = (File) js;
			}
			else
			{
				try
				{
					// JSFile is reached by reflection, so this class has no compile-time tie to
					// the file plugin; if that class is absent, the ClassNotFoundException is
					// logged and the file stays null.
					if (Class.forName("com.servoy.extensions.plugins.file.JSFile").isInstance(js))
					{
						Class<?> klass = Class.forName("com.servoy.extensions.plugins.file.JSFile");
						Method getter = klass.getMethod("getFile", (Class[]) null);
						file = (File) getter.invoke(js, (Object[]) null);
					}
				}
				catch (Exception ex)
				{
					Debug.error(ex);
				}
			}
		}
		// Also runs for files that do not exist; java.io.File then reports length 0 and
		// modification time 0, so the map gets size 0 and a date at the epoch.
		if (file != null)
			SmartDocUtils.addFileInfo(file, map);
		return file;
	}

	private static Pair<String, String>[] getRules(Object object)
	{
		if (object != null)
		{
			List<Pair<String, String>> pairs = null;
			// A lone value gives a one-element array whose element is null when getRule rejects
			// it.
			if (!(object instanceof NativeArray))
			{
				return new Pair[] { getRule(object) };
			}
			Object[] obj = unwrapNativeArray(object);
			// An empty array falls through to null, the same as no rules at all.
			if (obj != null && obj.length > 0)
			{
				pairs = new ArrayList<Pair<String, String>>();
				for (Object o : obj)
				{
					pairs.add(getRule(o));
				}
				return pairs.toArray(new Pair[0]);
			}
		}
		return null;
	}

	private static Pair<String, String> getRule(Object object)
	{
		if (object != null)
		{
			if (object instanceof Scriptable)
			{
				Map<String, Object> map = getMapFromScriptable((Scriptable) object);
				// A rule object whose properties are all null gives a null map here.
				if (map == null)
					return null;
				Object pattern = map.get(get("params.rule.pattern"));
				Object replacement = map.get(get("params.rule.replacement"));
				if (pattern != null)
				{
					// A missing replacement becomes the empty string, so both parts of the pair
					// are non-null.
					if (replacement == null)
						replacement = "";
					return new Pair<String, String>(pattern.toString(), replacement.toString());
				}
			}
		}
		// Non-script values and rule objects without a pattern give null.
		return null;
	}

	public static void addFileInfo(File f, Map<String, Object> map)
	{
		// Writes into the caller's map; createDocumentObject depends on these entries existing
		// before it reads the size and date keys.
		map.put(get("params.document.fileName"), f.getName());
		map.put(get("result.extension"), SmartDocUtils.getExtension(f.getName()));
		map.put(PluginHelp.getString("result.filesize"), f.length());
		map.put(PluginHelp.getString("result.lastmodified"), new Date(f.lastModified()));
	}

	public static void sink(InputStream is, OutputStream os) throws IOException
	{
		try
		{
			// Copies in BUFFER_SIZE chunks until read signals end of stream with -1, then flushes.
			byte[] buf = new byte[BUFFER_SIZE];
			int bytesRead;
			while ((bytesRead = is.read(buf)) != -1)
				os.write(buf, 0, bytesRead);
			os.flush();
		}
		finally
		{
			// Both streams are closed here whether the copy succeeded or threw, so callers give up
			// both streams to this method.
			is.close();
			os.close();
		}
	}

	public static String get(String key)
	{
		// Each property name this class reads goes through this lookup, so the script-facing names
		// are decided by PluginHelp.getString, not by literals here.
		return PluginHelp.getString(key);
	}

	/***************************************************************************************
	 * FILES AND FOLDER
	 **************************************************************************************/

	public static File initDefaultFolder(String folder, boolean storeOnServer)
	{
		File defaultFolder = null;
		// Tries the configured folder first, then a relative server web-root path, then the user's
		// home directory, adding a smartdoc subfolder to either fallback.
		if (folder != null)
		{
			defaultFolder = new File(folder.trim());
			if (!defaultFolder.exists() && !defaultFolder.mkdirs())
			{
				// A creation failure is fatal only when storeOnServer is set; otherwise the
				// fallbacks below are tried.
				if (storeOnServer)
					throw new RuntimeException("Cant set the default folder for the SmartDoc plugin to '" + folder + "' can't create the directory");
			}
		}

		// A configured path that exists but is a regular file also lands here, with no exception
		// even when storeOnServer is set.
		if (defaultFolder == null || !defaultFolder.exists() || !defaultFolder.isDirectory())
		{
			// Relative, so it resolves against the process's working directory.
			defaultFolder = new File("../application_server/server/webapps/ROOT");
			if (defaultFolder == null || !defaultFolder.exists() || !defaultFolder.isDirectory())
			{
				defaultFolder = FileSystemView.getFileSystemView().getHomeDirectory();
			}
			if (defaultFolder != null && defaultFolder.exists() && defaultFolder.isDirectory())
			{
				defaultFolder = new File(defaultFolder, "smartdoc");
				// Without storeOnServer, a failed creation still returns this path, which then
				// does not exist.
				if (!defaultFolder.exists() && !defaultFolder.mkdirs())
				{
					if (storeOnServer)
						throw new RuntimeException("Cant set the default folder for the SmartDoc plugin to '" + folder + "' can't create the directory");
				}
			}
		}

		if (defaultFolder == null)
		{
			if (storeOnServer)
				throw new RuntimeException("Default SmartDoc folder location couldn't be resolved");
		}

		try
		{
			if (defaultFolder != null)
			{
				// Canonicalising resolves ".." and makes the path absolute; if it fails, the
				// earlier path is returned as is.
				defaultFolder = defaultFolder.getCanonicalFile();
				Debug.log("Default SmartDoc folder location was set to " + defaultFolder.getCanonicalPath());
			}
		}
		catch (IOException ioex)
		{
			// this is allowed to happen... but never expected!
		}

		return defaultFolder;
	}

	public static String renameFile(String renamingScheme, String fileName, Comparable id, String typeExtension)
	{
		// MessageFormat gets five arguments: {0} the id as a number or null, {1} the id text, {2}
		// the name before the last dot, {3} the extension after it or typeExtension when there is
		// none, {4} typeExtension. Scheme "{1}_{2}.{3}" with "report.pdf" and id "42" gives
		// "42_report.pdf".
		if (renamingScheme != null && fileName != null)
		{
			int pointIndex = fileName.lastIndexOf('.');
			String name = pointIndex > -1 ? fileName.substring(0, pointIndex) : fileName;
			String extension = pointIndex > -1 ? fileName.substring(pointIndex + 1) : typeExtension;
			Number n = null;
			try
			{
				// A non-integer string id such as "A7" leaves n null, which MessageFormat prints
				// as "null"; a numeric {0} uses locale grouping, so 12345 can come out as
				// "12,345".
				if (id instanceof Number)
				{
					n = (Number) id;
				}
				else if (id instanceof String)
				{
					n = Integer.parseInt((String) id);
				}
			}
			catch (NumberFormatException e)
			{
			}
			// id must be non-null whenever a scheme and a name are given.
			String idString = id.toString();
			return MessageFormat.format(renamingScheme, n, idString, name, extension, typeExtension);
		}
		// Without a scheme or a name, the name is returned unchanged, possibly null.
		return fileName;
	}

	public static String getExtension(String fileName)
	{
		if (fileName != null)
		{
			int pointIndex = fileName.lastIndexOf('.');
			// Only the last dot counts: "archive.tar.gz" gives "gz", and "file." gives "".
			return pointIndex > -1 ? fileName.substring(pointIndex + 1) : "";
		}
		return null;
	}

	/********************************************************************************
	 * ACCEPTED
	 *******************************************************************************/
	public static boolean isAccepted(List<String> accepted, String extension)
	{
		// A null or empty list accepts every extension; otherwise the match is exact and
		// case-sensitive, so "PDF" fails against a list holding "pdf".
		if (accepted != null && accepted.size() > 0)
		{
			return accepted.contains(extension);
		}
		return true;
	}

	/********************************************************************************
	 * QUERY
	 *******************************************************************************/

	public static QueryObject createQueryParameters(Map<String, Object> map)
	{
		// Only options present in map are set, except includeScore and debug, which are always set
		// and default to false.
		QueryObject params = new QueryObject();

		Object o = map.get(get("query.query"));
		if (o != null)
		{
			params.setQuery(o.toString().trim());
		}

		o = map.get(get("query.queryType"));
		if (o != null)
		{
			params.setQueryType(o.toString().trim());
		}

		o = map.get(get("query.start"));
		if (o != null)
		{
			params.setStart(Utils.getAsInteger(o));
		}

		// getInt gives -1 for a missing or unparsable value, so rows is set only when a positive
		// count is given.
		int rows = getInt(map.get(get("query.rows")));
		if (rows > 0)
		{
			params.setRows(rows);
		}

		boolean hilite = getBoolean(map.get(get("query.hiliting")));
		// The highlighting options are read only when hiliting is true.
		if (hilite)
		{
			params.setHighliting(true);
			params.setHiliteFragSize(Utils.getAsInteger(map.get(get("query.hiliteFragSize"))));
			o = map.get(get("query.hiliteFields"));
			if (o != null)
			{
				Object[] hiliteFields = null;
				if (o instanceof NativeArray)
				{
					hiliteFields = SmartDocUtils.unwrapNativeArray(o);
				}
				else
				{
					String s = o.toString().trim();
					// A string list is split on commas, semicolons and whitespace: "title,
					// body;author" gives three fields.
					hiliteFields = s.split("[,;\\s]+");
				}
				if (hiliteFields != null && hiliteFields.length > 0)
				{
					for (Object hiliteField : hiliteFields)
					{
						params.addHiliteField(hiliteField.toString());
					}
				}
			}
			params.setHiliteRequireFieldMatch(getBoolean(map.get(get("query.hiliteRequireFieldMatch"))));
			int snip = getInt(map.get(get("query.hiliteSnippets")));
			if (snip > 0)
			{
				params.setHiliteSnippets(snip);
			}
			o = map.get(get("query.hiliteSimplePre"));
			if (o != null)
			{
				String s = o.toString().trim();
				if (!Utils.stringIsEmpty(s))
					params.setHiliteSimplePre(s);
			}

			o = map.get(get("query.hiliteSimplePost"));
			if (o != null)
			{
				String s = o.toString().trim();
				if (!Utils.stringIsEmpty(s))
					params.setHiliteSimplePost(s);
			}
		}

		params.setIncludeScore(getBoolean(map.get(get("query.includeScore"))));

		boolean isfacet = getBoolean(map.get(get("query.facet")));
		if (isfacet)
		{
			params.setFacet(true);
			params.setFacetMissing(getBoolean(map.get(get("query.facetMissing"))));
			o = map.get(get("query.facetSort"));
			if (o != null)
			{
				params.setFacetSort(o.toString());
			}
			// Unlike rows, the limit and minimum count are passed on even when missing, as -1.
			params.setFacetLimit(getInt(map.get(get("query.facetLimit"))));
			params.setFacetMinCount(getInt(map.get(get("query.facetMinCount"))));
			o = map.get(get("query.facets"));
			if (o != null)
			{
				Object[] facets = null;
				if (o instanceof NativeArray)
				{
					facets = SmartDocUtils.unwrapNativeArray(o);
				}
				else
				{
					String s = o.toString().trim();
					facets = s.split("[,;\\s]+");
				}
				if (facets != null && facets.length > 0)
				{
					for (Object facet : facets)
					{
						params.addFacet(facet.toString());
					}
				}
			}
		}

		params.setDebug(getBoolean(map.get(get("query.debug"))));
		List<Pair<String, String>> list = parseSorts(map.get(get("query.sortBy")));
		if (list != null && list.size() > 0)
		{
			params.addSortBys(list);
		}

		o = map.get(get("query.filters"));
		if (o != null)
		{
			Object[] filters = null;
			if (o instanceof NativeArray)
			{
				filters = SmartDocUtils.unwrapNativeArray(o);
			}
			else
			{
				String s = o.toString().trim();
				// Since whitespace also separates, a string filter containing spaces becomes
				// several filters; an array keeps each element whole.
				filters = s.split("[,;\\s]+");
			}
			if (filters != null && filters.length > 0)
			{
				for (Object filter : filters)
				{
					params.addFilter(filter.toString());
				}
			}
		}

		o = map.get(get("query.fields"));
		if (o != null)
		{
			Object[] fields = null;
			if (o instanceof NativeArray)
			{
				fields = SmartDocUtils.unwrapNativeArray(o);
			}
			else
			{
				String s = o.toString().trim();
				fields = s.split("[,;\\s]+");
			}
			if (fields != null && fields.length > 0)
			{
				for (Object field : fields)
				{
					params.addField(field.toString());
				}
			}
		}
		return params;
	}

	private static List<Pair<String, String>> parseSorts(Object o)
	{
		if (o != null)
		{
			// Entries are comma-separated, each a field optionally followed by a direction: "title
			// DESC, date" gives (title, desc) and (date, asc). The direction is lower-cased, the
			// field is not, and words after the second are ignored.
			String s = o.toString().trim();
			if (s.length() > 0)
			{
				String[] tokens = s.split(",");
				if (tokens != null && tokens.length > 0)
				{
					List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
					for (String token : tokens)
					{
						// The separator is a single whitespace character.
						String[] fields = token.trim().split("\\s");
						String order = fields.length > 1 ? fields[1].trim().toLowerCase() : "asc";
						String field = fields[0].trim();
						list.add(new Pair<String, String>(field, order));
					}
					if (list.size() > 0)
						return list;
				}
			}
		}
		return null;
	}

	public static int getInt(Object o)
	{
		return getInt(o, -1);
	}

	public static int getInt(Object o, int def)
	{
		if (o != null)
		{
			if (o instanceof Number)
			{
				// Fractional numbers are truncated: 3.9 gives 3.
				return ((Number) o).intValue();
			}
			try
			{
				// Non-string values throw ClassCastException here and strings such as "3.5" throw
				// NumberFormatException; both are caught and give def.
				return Integer.parseInt((String) o);
			}
			catch (Exception e)
			{
				// falls back to the default
			}
		}
		return def;
	}

	public static boolean getBoolean(Object in)
	{
		return getBoolean(in, false);
	}

	public static boolean getBoolean(Object in, boolean def)
	{
		if (in != null)
		{
			if (in instanceof Boolean)
			{
				return ((Boolean) in).booleanValue();
			}
			// Other values go through their string form: "Yes" and 1 give true, "no" and 1.0
			// (string "1.0") give false, and a blank string gives def.
			String s = in.toString().trim().toLowerCase();
			if (s.length() > 0)
			{
				return s.equals("true") || s.equals("yes") || s.equals("1") || s.equals("t") || s.equals("y");
			}
		}
		return def;
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}

	public static boolean isEmpty(String s)
	{
		// trim strips spaces and control characters, so "\t " counts as empty.
		return s == null || s.trim().length() == 0;
	}
}
