/*
 * Copies a script-side map or list into a plain HashMap and records which one it came from, so the
 * result can be turned into JSON text. Each value that is a NativeJavaObject is unwrapped to its
 * Java object while it is copied.
 */
package net.galsavex.servoy.plugin.jwt.org.json;

import com.servoy.j2db.scripting.JSConvertedMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeJavaObject;

public class VelocityNativeObject extends HashMap<Object, Object> implements Serializable, JSConvertedMap<Object,Object> {
	
	private static final long serialVersionUID = 1L;
	private String constructorName = null;
	/**
	 * Keys are kept as given, and the map's size is only used as the initial capacity. Afterwards
	 * the constructor name is "Object".
	 */
	public VelocityNativeObject(Map<Object, Object> map)
	{
		super(map.size());
		for (Object key : map.keySet())
		{
			Object o = map.get(key);
			if (o instanceof NativeJavaObject)
			{
				put(key, ((NativeJavaObject)o).unwrap());
			}
			else
			{
				put(key, o);
			}
		}
		constructorName = "Object";
	}
	
	/**
	 * List positions become Integer keys, so ["a","b"] is stored as {0="a", 1="b"} with the
	 * constructor name "Array".
	 */
	public VelocityNativeObject(List<Object> array)
	{
		super(array.size());
		for (int i=0; i<array.size(); i++)
		{
			Object o = array.get(i);
			Integer in = i;
			if (o instanceof NativeJavaObject)
			{
				put(in, ((NativeJavaObject)o).unwrap());
			}
			else
			{
				put(in, o);
			}
		}
		constructorName = "Array";
	}
	
	public String getConstructorName()
	{
		return constructorName;
	}
	
	public String toJSON() throws JSONException
	{
		return JSONObject.valueToString(this);
	} 
	
	/**
	 * Falls back to HashMap's own text form when JSON conversion throws, so printing never fails
	 * on a value that cannot be serialized.
	 */
	@Override
	public String toString()
	{
		try {
			return toJSON();
		} catch (JSONException ex)
		{
			return super.toString();
		}
	}
}
