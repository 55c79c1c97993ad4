package net.galsavex.servoy.plugin.velocity;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.galsavex.plugin.velocityreport.org.json.JSONObject;
import net.galsavex.servoy.plugin.velocityreport.BaseScriptObject;
import net.galsavex.servoy.util.velocity.IWrappable;

/**
 * Wrapper javax.servlet.http.Cookie class so that it can be used inside
 * Servoy automatically between server & client.
 *
 * @see javax.servlet.http.Cookie
 */
public class Cookie extends BaseScriptObject implements IWrappable {

	/**
	 * Holds the value URL-encoded. getValue and setValue decode and encode it, so scripts always
	 * see the plain text. Being transient, Java serialization leaves it out.
	 */
	private final transient javax.servlet.http.Cookie inner;

	/**
	 * Kept apart from inner because ResponseObject uses it as the map key for this cookie.
	 */
	private final String name;

	/**
	 * Leaves inner and name null. The accessors dereference inner, so they need an instance from
	 * the two-argument constructor.
	 */
	public Cookie() {
		this.inner = null;
		this.name = null;

	}

	/**
	 * The value is URL-encoded in UTF-8 before it reaches the servlet cookie, because spaces, ';'
	 * and ',' are not allowed raw in a cookie value. For example "a b;c" is stored as "a+b%3Bc".
	 */
	public Cookie(final String name, String value) {
		if (value != null) {
			try {
				// Every JVM must support UTF-8, so the empty catch is not reached.
				value = URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
			}
		}
		inner = new javax.servlet.http.Cookie(name, value);
		this.name = name;
	}

	public String js_getValue() {
		return getValue();
	}

	public void js_setValue(final String value) {
		setValue(value);
	}

	/**
	 * This cookie's domain.
	 *
	 * @sample
	 * var cookie = new Cookie('test', 'lala');
	 * cookie.domain = "localhost";
	 * application.addCookie(cookie);
	 */
	public String js_getDomain() {
		return inner.getDomain();
	}

	public void js_setDomain(final String domain) {
		inner.setDomain(domain);
	}

	/**
	 * This cookie's name.
	 *
	 * @sample 'test'
	 */
	public String js_getName() {
		return inner.getName();
	}

	/**
	 * The cookie's path.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.path = "/test.html";
	 * application.addCookie(cookie);
	 */
	public String js_getPath() {
		return inner.getPath();
	}

	public void js_setPath(final String path) {
		inner.setPath(path);
	}

	/**
	 * The cookie's maxAge in seconds.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.maxAge = 60*60*24*7; // one week
	 * application.addCookie(cookie);
	 */
	public int js_getMaxAge() {
		return inner.getMaxAge();
	}

	public void setMaxAge(final int expiry) {
		inner.setMaxAge(expiry);
	}

	public void js_setMaxAge(final int expiry) {
		inner.setMaxAge(expiry);
	}

	/**
	 * Only true has an effect. False leaves maxAge as it is, so it does not make a session cookie
	 * persistent.
	 */
	public void js_setSessionBased(final boolean b) {
		if (b) {
			inner.setMaxAge(-1);
		}
	}

	/**
	 * Whether this cookie is secured, i.e. needs SSL.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.secure = true;
	 * application.addCookie(cookie);
	 */
	public boolean js_getSecure() {
		return inner.getSecure();
	}

	public void js_setSecure(final boolean secure) {
		inner.setSecure(secure);
	}

	/**
	 * A comment on this cookie.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.comment = "Click to exit";
	 * application.addCookie(cookie);
	 */
	public String js_getComment() {
		return inner.getComment();
	}

	public void js_setComment(final String comment) {
		inner.setComment(comment);
	}

	/**
	 * The protocol version this cookie complies with.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.version = 1; // RFC 2109 version
	 * application.addCookie(cookie);
	 */
	public int js_getVersion() {
		return inner.getVersion();
	}

	public void js_setVersion(final int version) {
		inner.setVersion(version);
	}

	/**
	 * Whether this cookie is only available for HTTP (not accessible with JavaScript)
	 * Only available with servlet 3
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.httpOnly = true;
	 * application.addCookie(cookie);
	 */
	public boolean js_getHttpOnly() {
		// isHttpOnly is looked up by reflection because servlet APIs before 3.0 lack it. A missing
		// method or any other failure reports false.
		try {
			final Method m = inner.getClass().getMethod("isHttpOnly");
			Object o =  m.invoke(inner, (Object[]) null);
			if(o == null || !(o instanceof Boolean)) return false;
			return (Boolean)o;
		} catch (Exception e) {
			return false;
		}
	}

	public void js_setHttpOnly(boolean isHttpOnly) {
		try {
			// Boolean.TYPE matches the primitive boolean parameter. Where the method is absent,
			// the setting is silently dropped.
			final Method m = inner.getClass().getMethod("setHttpOnly", Boolean.TYPE);
			m.invoke(inner, new Boolean(isHttpOnly));
		} catch (Exception e) {}
	}

	/**
	 * True if the cookie is session based.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.setSessionBased(true);
	 * application.addCookie(cookie);
	 */
	public boolean js_getSessionBased() {
		// A negative maxAge keeps the cookie only until the browser closes. A maxAge of 0 is not
		// session based.
		if (inner.getMaxAge() < 0) {
			return true;
		}
		return false;
	}

	/**
	 * The expiration date of this cookie.
	 *
	 * @sample var cookie = new Cookie('test', 'lala');
	 * cookie.expiryDate = new Date();
	 * application.addCookie(cookie);
	 */
	public void js_setExpiryDate(final Date date) {
		// The date must not be null. The difference is truncated to whole seconds: a date 90.7 s
		// ahead gives maxAge 90, and one 0.5 s past gives 0. The int cast covers about 68 years
		// (2^31 seconds) either way.
		long time = date.getTime();
		long max = (time - System.currentTimeMillis()) / 1000;
		inner.setMaxAge((int) max);
	}

	public Date js_getExpiryDate() {
		// The date is rebuilt from maxAge at call time, so two calls return different instants. A
		// maxAge of 0 or below yields null.
		final int max = inner.getMaxAge();
		if (max > 0) {
			// The long factor keeps the product from overflowing int: 3,000,000 s * 1000 exceeds
			// 2^31.
			return new Date(System.currentTimeMillis() + (max * 1000L));
		}
		return null;
	}

	public Object getInner() {
		return inner;
	}

	/**
	 * The cookie name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * The cookie value.
	 */
	public String getValue() {
		// URLDecoder turns '+' back into a space, matching URLEncoder in setValue.
		String value = inner.getValue();
		if (value != null) {
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (final UnsupportedEncodingException e) {
			}
		}
		return value;
	}

	public void setValue(String value) {
		if (value != null) {
			try {
				value = URLEncoder.encode(value, "UTF-8");
			} catch (final UnsupportedEncodingException e) {
			}
		}
		inner.setValue(value);
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer("{");
		buffer.append("value: '");
		buffer.append(getValue());
		buffer.append("', maxAge: ");
		buffer.append(inner.getMaxAge());

		if (inner.getDomain() != null) {
			buffer.append(", domain: '");
			buffer.append(inner.getDomain());
			buffer.append('\'');
		}
		if (inner.getPath() != null) {
			buffer.append(", path: '");
			buffer.append(inner.getPath());
			buffer.append('\'');
		}
		if (inner.getComment() != null) {
			buffer.append(", comment: '");
			buffer.append(inner.getComment());
			buffer.append('\'');
		}
		if (inner.getVersion() > 0) {
			buffer.append(", version: ");
			buffer.append(inner.getVersion());
		}
		buffer.append(", sessionBased: ");
		buffer.append(js_getSessionBased());
		buffer.append(", secure: ");
		buffer.append(js_getSecure());
		buffer.append(", httpOnly: ");
		buffer.append(js_getHttpOnly());

		buffer.append("}");
		return buffer.toString();
	}

	@Override
	public Object toJSON(final boolean serializeNull) {
		return toJSON(serializeNull, true);
	}

	@Override
	public Object toJSON(final boolean serializeNull, final boolean convertDate) {
		return new JSONObject(getMap(serializeNull), convertDate);
	}

	protected Map<Object, Object> getMap() {
		return getMap(true);
	}

	/**
	 * With serializeNull false, only non-default entries are written; "value" is always written.
	 * For example, a cookie with maxAge -1 and no domain gets only value and sessionBased.
	 */
	protected Map<Object, Object> getMap(final boolean serializeNull) {
		Map<Object, Object> jsonMap = new HashMap<Object, Object>();
		jsonMap.put("value", getValue());

		// -1 is the servlet default maxAge, so it is omitted.
		if (serializeNull || js_getMaxAge() > -1) {
			jsonMap.put("maxAge", js_getMaxAge());
		}
		if (serializeNull || js_getDomain() != null) {
			jsonMap.put("domain", js_getDomain());
		}
		if (serializeNull || js_getPath() != null) {
			jsonMap.put("path", js_getPath());
		}
		if (serializeNull || js_getSessionBased()) {
			jsonMap.put("sessionBased", js_getSessionBased());
		}
		// expiryDate is derived from maxAge relative to now, not stored.
		if (serializeNull || js_getExpiryDate() != null) {
			jsonMap.put("expiryDate", js_getExpiryDate());
		}
		if (serializeNull || js_getSecure()) {
			jsonMap.put("secure", js_getSecure());
		}
		if (serializeNull || js_getComment() != null) {
			jsonMap.put("comment", js_getComment());
		}
		if (serializeNull || js_getVersion() > 0) {
			jsonMap.put("version", js_getVersion());
		}
		if (serializeNull || js_getHttpOnly()) {
			jsonMap.put("httpOnly", js_getHttpOnly());
		}
		return jsonMap;
	}

}
