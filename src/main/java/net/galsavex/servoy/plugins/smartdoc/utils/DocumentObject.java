package net.galsavex.servoy.plugins.smartdoc.utils;

import com.servoy.j2db.util.Pair;

import java.io.File;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.galsavex.servoy.plugins.smartdoc.client.SubmitResult;

/**
 * Serializable holder for one document's id, location, credentials and metadata; instances order
 * by their UUID through compareTo.
 */
@SuppressWarnings("unchecked")
public class DocumentObject implements Serializable, Comparable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Any Comparable id; numeric ids are narrowed to Integer on read, so comparisons and the
	 * result map see an Integer for every number.
	 */
	private Comparable UUID;
	private String url;
	private String login;
	private String password;
	private String pdfPassword;
	/**
	 * Transient: a deserialized copy has a null file, while path, fileName and the other fields
	 * survive.
	 */
	private transient File file;
	private String path;
	private String newPath;
	private String fileName;
	private String newName;
	private String extension;
	private String defaultLogin;
	private String defaultPassword;
	private Date lastModified;
	private long length;
	private Boolean trimUnwantedSpaces;
	private List<String> accepted;
	private Pair<String, String>[] patterns;
	private Map<String, Object> extras;
	private String saveFolder;
	private String clientID;
	private String contentTag;
	private String summaryTag;
	private Integer maxSummaryLength;
	private String title;

	public DocumentObject()
	{

	}

	public DocumentObject(Comparable UUID)
	{
		this.UUID = UUID;
	}
	public DocumentObject(Comparable UUID, String url, String login, String password)
	{
		this.UUID = UUID;
		this.url = url;
		this.login = login;
		this.password = password;
	}

	/**
	 * @return the uUID
	 */
	public Comparable getUUID()
	{
		// Every Number becomes an Integer so ids of mixed numeric types compare with each other,
		// e.g. Long 7 and Integer 7 compare equal. intValue() narrows: Double 2.9 gives 2, and
		// longs beyond int range lose their high bits.
		if(UUID != null && UUID instanceof Number) return new Integer(((Number)UUID).intValue());
		return UUID;
	}

	/**
	 * @param uUID the uUID to set
	 */
	public void setUUID(Comparable uUID)
	{
		// Stored as given; the Integer narrowing happens only in getUUID.
		UUID = uUID;
	}


	/**
	 * @return the url
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url)
	{
		this.url = url;
	}


	/**
	 * @return the login
	 */
	public String getLogin()
	{
		// Falls back only on null: an empty login is returned as is and hides defaultLogin.
		if(login == null) return defaultLogin;
		return login;
	}

	/**
	 * @param login the login to set
	 */
	public void setLogin(String login)
	{
		this.login = login;
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		// Same rule as getLogin: only a null password falls back to defaultPassword.
		if(password == null) return defaultPassword;
		return password;
	}

	/**
	 * @param password the password to set
	 */
	public void setPassword(String password)
	{
		this.password = password;
	}


	/**
	 * @return the pdfPassword
	 */
	public String getPdfPassword()
	{
		return pdfPassword;
	}

	/**
	 * @param pdfPassword the pdfPassword to set
	 */
	public void setPdfPassword(String pdfPassword)
	{
		this.pdfPassword = pdfPassword;
	}

	/**
	 * @return the file
	 */
	public File getFile()
	{
		return file;
	}

	/**
	 * @param file the file to set
	 */
	public void setFile(File file)
	{
		this.file = file;
	}

	/**
	 * @return the path
	 */
	public String getPath()
	{
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(String path)
	{
		this.path = path;
	}

	/**
	 * @return the fileName
	 */
	public String getFileName()
	{
		return fileName;
	}

	/**
	 * @param fileName the fileName to set
	 */
	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	/**
	 * @return the newName
	 */
	public String getNewName()
	{
		return newName;
	}

	/**
	 * @param newName the newName to set
	 */
	public void setNewName(String newName)
	{
		this.newName = newName;
	}

	/**
	 * @return the extension
	 */
	public String getExtension()
	{
		return extension;
	}

	/**
	 * @param extension the extension to set
	 */
	public void setExtension(String extension)
	{
		this.extension = extension;
	}

	/**
	 * @param defaultLogin the defaultLogin to set
	 */
	public void setDefaultLogin(String defaultLogin)
	{
		this.defaultLogin = defaultLogin;
	}

	/**
	 * @param defaultPassword the defaultPassword to set
	 */
	public void setDefaultPassword(String defaultPassword)
	{
		this.defaultPassword = defaultPassword;
	}

	/**
	 * @return the accepted
	 */
	public List<String> getAccepted()
	{
		return accepted;
	}

	/**
	 * @param accepted the accepted to set
	 */
	public void setAccepted(List<String> accepted)
	{
		this.accepted = accepted;
	}

	/**
	 * @return the lastModified
	 */
	public Date getLastModified()
	{
		return lastModified;
	}

	/**
	 * @param lastModified the lastModified to set
	 */
	public void setLastModified(Date lastModified)
	{
		this.lastModified = lastModified;
	}

	/**
	 * @return the length
	 */
	public long getLength()
	{
		return length;
	}

	/**
	 * @param length the length to set
	 */
	public void setLength(long length)
	{
		this.length = length;
	}

	/**
	 * @return the trimUnwantedSpaces
	 */
	public Boolean getTrimUnwantedSpaces()
	{
		return trimUnwantedSpaces;
	}

	/**
	 * @param trimUnwantedSpaces the trimUnwantedSpaces to set
	 */
	public void setTrimUnwantedSpaces(Boolean trimUnwantedSpaces)
	{
		this.trimUnwantedSpaces = trimUnwantedSpaces;
	}

	/**
	 * @return the patterns
	 */
	public Pair<String, String>[] getPatterns()
	{
		return patterns;
	}

	/**
	 * @param patterns the patterns to set
	 */
	public void setPatterns(Pair<String, String>[] patterns)
	{
		this.patterns = patterns;
	}

	/**
	 * @return the extras
	 */
	public Map<String, Object> getExtras()
	{
		return extras;
	}

	/**
	 * @param extras the extras to set
	 */
	public void setExtras(Map<String, Object> extras)
	{
		this.extras = extras;
	}

	@Override
	public int compareTo(Object o)
	{
		// A null or non-DocumentObject argument, or one without an id, places this object after
		// it; an object without an id sorts before one that has an id.
		if(o == null || !(o instanceof DocumentObject)) return Integer.MAX_VALUE;
		DocumentObject other = (DocumentObject) o;
		if(other.getUUID() == null) return Integer.MAX_VALUE;
		if(this.getUUID() == null) return Integer.MIN_VALUE;
		// Both ids must be mutually comparable; a String id against an Integer id throws
		// ClassCastException.
		return this.getUUID().compareTo(other.getUUID());
	}

	/**
	 * Builds a fresh result whose map keys are names looked up in the plugin bundle; a key missing
	 * there becomes "!key!". Error code 0 and an empty message are the initial values. Each value
	 * is read through its getter, so a numeric id arrives as Integer.
	 */
	public SubmitResult createResult()
	{
		SubmitResult result = new SubmitResult();
		Map<Comparable, Object> map = Collections.synchronizedMap(new HashMap<Comparable, Object>());
		map.put(PluginHelp.getString("result.id"), getUUID());
		map.put(PluginHelp.getString("result.url"), getUrl());
		map.put(PluginHelp.getString("result.path"), getPath());
		map.put(get("result.originalname"), getFileName());
		map.put(get("result.newname"), getNewName());
		map.put(get("result.newpath"), getNewPath());
		map.put(get("result.extension"), getExtension());
		map.put(get("result.errorcode"),SubmitResult.ERROR_NONE);
		map.put(get("result.errormessage"), "");
		map.put(get("result.lastmodified"), getLastModified());
		// The primitive length is boxed to a Long here.
		map.put(get("result.filesize"), getLength());
		map.put(get("result.title"), getTitle());
		result.setMap(map);
		return result;
	}

	/**
	 * Shorthand for PluginHelp.getString, including its "!key!" result for missing keys.
	 */
	private String get(String key)
	{
		return PluginHelp.getString(key);
	}

	/**
	 * @return the newPath
	 */
	public String getNewPath()
	{
		return newPath;
	}

	/**
	 * @param newPath the newPath to set
	 */
	public void setNewPath(String newPath)
	{
		this.newPath = newPath;
	}

	/**
	 * @return the saveFolder
	 */
	public String getSaveFolder()
	{
		return saveFolder;
	}

	/**
	 * @param saveFolder the saveFolder to set
	 */
	public void setSaveFolder(String saveFolder)
	{
		this.saveFolder = saveFolder;
	}

	/**
	 * @return the clientID
	 */
	public String getClientID()
	{
		return clientID;
	}

	/**
	 * @param clientID the clientID to set
	 */
	public void setClientID(String clientID)
	{
		this.clientID = clientID;
	}

	/**
	 * @return the contentTag
	 */
	public String getContentTag()
	{
		return contentTag;
	}

	/**
	 * @param contentTag the contentTag to set
	 */
	public void setContentTag(String contentTag)
	{
		this.contentTag = contentTag;
	}

	/**
	 * @return the summaryTag
	 */
	public String getSummaryTag()
	{
		return summaryTag;
	}

	/**
	 * @param summaryTag the summaryTag to set
	 */
	public void setSummaryTag(String summaryTag)
	{
		this.summaryTag = summaryTag;
	}

	/**
	 * @return the maxSummaryLength
	 */
	public Integer getMaxSummaryLength()
	{
		return maxSummaryLength;
	}

	/**
	 * @param maxSummaryLength the maxSummaryLength to set
	 */
	public void setMaxSummaryLength(Integer maxSummaryLength)
	{
		this.maxSummaryLength = maxSummaryLength;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

}
