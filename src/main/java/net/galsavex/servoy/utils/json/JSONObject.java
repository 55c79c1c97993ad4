package net.galsavex.servoy.utils.json;

import java.io.Serializable;
import java.util.Map;

/**
 * A JSON object read from its text (over org.json).
 */
public class JSONObject
{
	private final org.json.JSONObject json;

	/**
	 * Parses the text; malformed text throws org.json.JSONException.
	 */
	public JSONObject(String source)
	{
		this(new org.json.JSONObject(source));
	}

	private JSONObject(org.json.JSONObject json)
	{
		this.json = json;
	}

	public boolean has(String key)
	{
		return json.has(key);
	}

	/**
	 * The value of key: a nested object as a JSONObject, an array as org.json.JSONArray, else the plain value.
	 */
	public Object get(String key)
	{
		Object value = json.get(key);
		if (value instanceof org.json.JSONObject) return new JSONObject((org.json.JSONObject)value);
		return value;
	}

	/**
	 * The object as a map: nested objects as maps, arrays as lists, null as null, numbers as Integer when they
	 * fit, else Long, BigInteger or BigDecimal.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Map<String, Serializable> toMap()
	{
		return (Map)json.toMap();
	}

	@Override
	public String toString()
	{
		return json.toString();
	}
}
