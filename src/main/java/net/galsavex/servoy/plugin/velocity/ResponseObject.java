package net.galsavex.servoy.plugin.velocity;

import com.servoy.j2db.plugins.IClientPluginAccess;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.galsavex.servoy.plugin.velocityreport.BaseScriptObject;
import net.galsavex.servoy.plugin.velocityreport.util.Utils;

import org.mozilla.javascript.Scriptable;

/**
 * Describes what to send back for one request: a rendered context, redirect, forward, bytes, file
 * or error. It also collects the header, session-attribute and cookie changes to apply to the
 * servlet response.
 */
public class ResponseObject extends BaseScriptObject {
	
	public static enum ResponseType{
		CONTEXT, REDIRECT, FORWARD, BYTE, ERROR, FILE
	};
	
	/**
	 * Fixed at construction. Which of the fields below matter depends on it.
	 */
	private final ResponseType type;
	
	private File file; // when type is FILE
	private byte[] bytes; // when type is BYTE
	private String url; // when type is REDIRECT or FORWARD
	private String mimeType;
	private String template; // when type is CONTEXT
	private Scriptable context; // when type is CONTEXT
	private boolean inline, deleteAfterServe;
	private Integer errorCode; // when type is ERROR
	private String errorMessage, errorLink, xmlRootNode;
	private Object errorException; // when type is ERROR
	
	/**
	 * Map of HTTP headers to set in servlet response
	 */
	private Map<String, String> headers;

	/**
	 * Map of servlet session attributes to set
	 */
	private Map<String, Object> session;
	private Set<String> sessionToRemove;

	/**
	 * Map of cookies to set
	 */
	private Map<String, Cookie> cookies;
	private Set<String> cookiesToRemove;

	/**
	* When the application calls invalidate this variable will be set to true
	*/
	private boolean invalidated;
	
	private IClientPluginAccess app;

	public ResponseObject() {
		super();
		type = ResponseType.CONTEXT;
		// ConcurrentHashMap rejects null keys and values, which is why the add methods skip null
		// input.
		headers = new ConcurrentHashMap<>();
		session = new ConcurrentHashMap<>();
		sessionToRemove = new HashSet<String>();
		cookies = new ConcurrentHashMap<>();
		cookiesToRemove = new HashSet<String>();
	}
	public ResponseObject(final Scriptable ctx, IClientPluginAccess application) {
		this();
		setContext(ctx, application);
	}
	/**
	 * Only this constructor stores the client access, which js_getFile needs to wrap the file for
	 * scripts.
	 */
	public ResponseObject(File afile, String mime, boolean deleteFile, IClientPluginAccess application) {
		type = ResponseType.FILE;
		file = afile;
		mimeType = mime;
		headers = new ConcurrentHashMap<>();
		session = new ConcurrentHashMap<>();
		sessionToRemove = new HashSet<String>();
		cookies = new ConcurrentHashMap<>();
		cookiesToRemove = new HashSet<String>();
		deleteAfterServe = deleteFile;
		app = application;
	}
	public ResponseObject(byte[] abytes, String mime) {
		type = ResponseType.BYTE;
		bytes = abytes;
		mimeType = mime;
		headers = new ConcurrentHashMap<>();
		session = new ConcurrentHashMap<>();
		sessionToRemove = new HashSet<String>();
		cookies = new ConcurrentHashMap<>();
		cookiesToRemove = new HashSet<String>();
	}
	public ResponseObject(int aCode, String aMessage, String aLink, Object anException) {
		type = ResponseType.ERROR;
		errorCode = aCode;
		errorMessage = aMessage;
		errorLink = aLink;
		setErrorException(anException);
		headers = new ConcurrentHashMap<>();
		session = new ConcurrentHashMap<>();
		sessionToRemove = new HashSet<String>();
		cookies = new ConcurrentHashMap<>();
		cookiesToRemove = new HashSet<String>();
	}
	/**
	 * Stores s as the URL whatever the type, meant for REDIRECT or FORWARD.
	 */
	public ResponseObject(String s, ResponseType atype) {
		super();
		type = atype;
		url = s;
		headers = new ConcurrentHashMap<>();
		session = new ConcurrentHashMap<>();
		sessionToRemove = new HashSet<String>();
		cookies = new ConcurrentHashMap<>();
		cookiesToRemove = new HashSet<String>();
	}
	
	
	public String js_getResponseType() {
		switch (type) {
			case CONTEXT: return "Context";
			case REDIRECT: return "Redirect";
			case FORWARD: return "Forward";
			case BYTE: return "Bytes";
			case ERROR: return "Error";
			case FILE: return "File";
			default: return null;
		}
	}
	
	/**
	 * The URL redirected to or requested.
	 */
	public void js_setURL(String url) { setURL(url); }
	
	public boolean js_getInline() { return isInline(); }
	public void js_setInline(boolean anInline) { setInline(anInline); }
	
	/**
	 * Set the data bytes.
	 */
	public byte[] js_getBytes() { return getBytes(); }
	public void js_setBytes(byte[] abytes) { setBytes(abytes); }

	/**
	 * The file to serve.
	 */
	public Object js_getFile() { 
		if (file != null) {
			return Utils.wrapIntoJSFile(file, app);
		}
		return null;
	}
	public void js_setFile(Object anobj) { 
		file = Utils.unwrapFile(anobj);
	}

	/**
	 * The mime type of the data to be served.
	 */
	public void js_setMimeType(String mime) { setMimeType(mime); }
	public String js_getMimeType() { return getMimeType(); }
	
	/**
	 * The URL redirected to or requested.
	 */
	public String js_getURL() { return getURL(); }
	
	/**
	 * Set template content.
	 */
	public void js_setTemplate(String s) { setTemplate(s); }

	/**
	 * Delete the File after serving it back.
	 */
	public boolean js_getDeleteAfterServe() { return isDeleteAfterServe(); }
	public void js_setDeleteAfterServe(boolean delete) { deleteAfterServe = delete; }

	/**
	 * Get template content.
	 */
	public String js_getTemplate() { return getTemplate(); }
	
	
	/**
	 * Set context to render.
	 */
	public void js_setContext(final Scriptable ctx) { setContext(ctx); }
	
	/**
	 * Get context to render.
	 */
	public Scriptable js_getContext() { return getContext(); }
	
	/**
	 * Get request error code.
	 */
	public int js_getErrorCode() { return (errorCode == null ? -1 : errorCode.intValue()); }
	public void js_setErrorCode(final int aCode) { setErrorCode(aCode); }

	/**
	 * Get request error message.
	 */
	public String js_getErrorMessage() { return getErrorMessage(); }
	public void js_setErrorMessage(final String aMessage) { setErrorMessage(aMessage); }

	/**
	 * Get request error link.
	 */
	public String js_getErrorLink() { return getErrorLink(); }
	public void js_setErrorLink(final String aLink) { setErrorLink(aLink); }

	/**
	 * Get request error java exception object.
	 */
	public Object js_getErrorException() { return getErrorException(); }
	public void js_setErrorException(final Object exception) { setErrorException(exception); }

	/**
	 * Add a header.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * ro.addHeader("content-disposition", "attachment; filename=\"" + fileName + "\"");</pre>
	 */
	public void js_addHeader(String key, String value) {
		// A null value is skipped instead of reaching the map, which would throw.
		if (Utils.isNotEmpty(key) && value != null) {
			headers.put(key, value);
		}
	}
	/**
	 * Remove a header.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * ro.removeHeader("content-disposition");</pre>
	 */
	public void js_removeHeader(String key) {
		if (Utils.isNotEmpty(key)) {
			headers.remove(key);
		}
	}
	/**
	 * Return a set header.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * var cd = ro.getHeader("content-disposition");</pre>
	 */
	public String js_getHeader(String key) {
		if (Utils.isNotEmpty(key)) {
			return headers.get(key);
		}
		return null;
	}
	/**
	 * Add a session attribute.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * ro.addSessionAttribute("path", "/test/test.json");</pre>
	 */
	public void js_addSessionAttribute(String key, Object value) {
		if (Utils.isNotEmpty(key) && value != null) {
			session.put(key, value);
		}
	}
	/**
	 * Remove a session attribute.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * ro.removeSessionAttribute("path");</pre>
	 */
	public void js_removeSessionAttribute(String key) {
		if (Utils.isNotEmpty(key)) {
			// Drops any pending add and records the key, so an existing session attribute is
			// removed as well.
			session.remove(key);
			sessionToRemove.add(key);
		}
	}
	/**
	 * Return a session attribute.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * var path = ro.getSessionAttribute("path");</pre>
	 */
	public Object js_getSessionAttribute(String key) {
		if (Utils.isNotEmpty(key)) {
			return session.get(key);
		}
		return null;
	}
	/**
	 * Add a cookie.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * var c = new Cookie("test", "test");
	 * c.maxAge = 24*60*60; // one day
	 * ro.addCookie("test", c);
	 * return ro;</pre>
	 */
	@Deprecated
	public void js_addCookie(String key, Cookie value) {
		// The key argument is ignored. The cookie is stored under its own name.
		js_addCookie(value);
	}
	/**
	 * Add a cookie.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * var c = new Cookie("test", "test");
	 * c.maxAge = 24*60*60; // one day
	 * ro.addCookie(c);
	 * return ro;</pre>
	 */
	public void js_addCookie(Cookie value) {
		// Keyed by the cookie's name, so a later cookie with the same name replaces the earlier
		// one. The name must not be null.
		if (value != null && value instanceof Cookie) {
			cookies.put(value.getName(), value);
		}
	}
	/**
	 * Remove a cookie.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * ro.removeCookie("test");
	 * return ro;</pre>
	 */
	public void js_removeCookie(String key) {
		if (Utils.isNotEmpty(key)) {
			// Besides dropping a pending cookie, records the name so a cookie already set can be
			// removed.
			cookies.remove(key);
			cookiesToRemove.add(key);
		}
	}
	/**
	 * Return a cookie.
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * var c = ro.getCookie("test");</pre>
	 */
	public Object js_getCookie(String key) {
		if (Utils.isNotEmpty(key)) {
			return cookies.get(key);
		}
		return null;
	}

	/**
	 * Invalidate the current HTTP session
	 *
	 * <pre general="true">
	 * var ro = new ResponseObject();
	 * ro.invalidate();
	 * return ro;</pre>
	 */
	public void js_invalidate() {
		// Only sets a flag. The session is invalidated by whoever reads isInvalidated.
		invalidated = true;
	}
	
	public void js_setXmlRootNode(String root) {
		xmlRootNode = root;
	}
	public String js_getXmlRootNode() {
		return xmlRootNode;
	}
	
	/*
	 * java
	 */
	
	public boolean isDeleteAfterServe() { return deleteAfterServe; }
	
	/**
	 * Session is invalidated
	 */
	public boolean isInvalidated() { return invalidated; }
	
	/**
	 * Cookies to update.
	 */
	public Map<String, Cookie> getCookies() {
		// Returns the live map, not a copy, so changes made through it affect this response.
		return cookies;
	}

	/**
	 * Cookie names to remove.
	 */
	public Set<String> getCookiesToRemove() {
		return cookiesToRemove;
	}

	/**
	 * Session attributes to update.
	 */
	public Map<String, Object> getSessionAttributes() {
		return session;
	}

	/**
	 * Session attribute keys to remove.
	 */
	public Set<String> getSessionAttributesToRemove() {
		return sessionToRemove;
	}
	
	/**
	 * Map of HTTP headers to set in servlet response
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}
	
	public ResponseType getResponseType() { return type; }
	
	/**
	 * Get file to upload inline.
	 */
	public File getFile() { if (file == null || "users.properties".equals(file.getName())) return null; return file; }

	/**
	 * Get the data bytes.
	 */
	public byte[] getBytes() { return bytes; }
	public void setBytes(byte[] abytes) { bytes = abytes; }

	/**
	 * The mime type of the data to be served.
	 */
	public void setMimeType(String mime) { mimeType = mime; }
	public String getMimeType() { return mimeType; }
	
	/**
	 * Which root node to use for XML transformation
	 */
	public void setXmlRootNode(String o) { xmlRootNode = o; }
	public String getXmlRootNode() { return xmlRootNode; }
	
	/**
	 * The URL redirected to or requested.
	 */
	public void setURL(String url) { this.url = url; }
	public String getURL() { return url; }
	
	/**
	 * Get template content.
	 */
	public void setTemplate(String s) { template = s; }
	public String getTemplate() { return template; }
	
	public void setContext(Scriptable ctx, IClientPluginAccess application) { context = ctx; }
	public void setContext(Scriptable ctx) { context = ctx; }
	public Scriptable getContext() { return context; }
	
	public boolean isInline() { return inline; }
	public void setInline(boolean anInline) { inline = anInline; }
	
	public Integer getErrorCode() { return errorCode; }
	public void setErrorCode(Integer aCode) { errorCode = aCode; }

	public String getErrorMessage() { return errorMessage; }
	public void setErrorMessage(final String aMessage) { errorMessage = aMessage; }

	public String getErrorLink() { return errorLink; }
	public void setErrorLink(final String aLink) { errorLink = aLink; }

	public Object getErrorException() { return errorException; }
	public void setErrorException(final Object exception) { errorException = exception; }

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		// The default label sits before REDIRECT and FORWARD, but Java matches case labels
		// regardless of order. Default therefore handles only BYTE and FILE, and FILE also prints
		// "Return byte[]".
		switch (type) {
			case CONTEXT:
				buffer.append("Render context");
				if (template != null) {
					buffer.append(" using ");
					buffer.append(template);
				}
				break;
			case ERROR:
				buffer.append("Return error ");
				buffer.append(errorCode);
				if (errorMessage != null) {
					buffer.append(" ");
					buffer.append(errorMessage);
				}
				break;
			default:
				buffer.append("Return byte[]");
				if (Utils.isNotEmpty(mimeType)) {
					buffer.append(" using '");
					buffer.append(mimeType);
					buffer.append("' mimeType");
				}
				break;
			case REDIRECT:
				buffer.append("Redirect to ");
				buffer.append(url);
				break;
			case FORWARD:
				buffer.append("Forward to ");
				buffer.append(url);
				break;
		}
		return buffer.toString();
	}
	@Override
	public Class[] getAllReturnedTypes() { return null; }

}
